/*
 * Tests NativeImmersiveAd's placement, manual refresh and 30-second auto refresh. Every unit is
 * queued twice, "First" and then "Second", so a refresh has a different ad to swap in and the
 * headline shows which one is drawn. Virtual time is advanced with idle to fire or skip the
 * refresh timer.
 */
package com.google.unity.ads;

import static com.google.unity.ads.NativeBannerAdTest.queue;
import static com.google.unity.ads.Recorder.idle;
import static com.google.unity.ads.Recorder.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeImmersiveAdTest {
    private final Activity activity = Recorder.startActivity();
    private final Recorder events = new Recorder();
    private final AdRequest request = new AdRequest.Builder().build();

    private NativeImmersiveAd loaded(String unit, float refreshSeconds) {
        queue(unit, "First", null, Collections.emptyList());
        queue(unit, "Second", null, Collections.emptyList());
        NativeImmersiveAd ad = new NativeImmersiveAd(activity, events.as(UnityNativeAdCallback.class),
                new NativeImmersiveOptions(R.layout.admob_banner_layout_expanded, refreshSeconds, 0));
        ad.loadAd(unit, request);
        idle(0);
        return ad;
    }

    private String headline() {
        return ((TextView) overlay(activity).findViewById(R.id.ad_headline)).getText().toString();
    }

    @Test
    public void showsCentredAtItsPositionAndMoves() {
        NativeImmersiveAd ad = loaded("immersive-show", 0);

        // Centred on (200, 400): left = 200 - 101 / 2 = 150 in integer division, and top = 400 -
        // 300 / 2 = 250. Width and height are taken as given in px.
        ad.updatePositionAndShow("small", 200, 400, 101, 300);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay(activity).getLayoutParams();
        assertEquals(150, params.leftMargin);
        assertEquals(250, params.topMargin);
        assertEquals(101, params.width);
        assertEquals(300, params.height);
        assertEquals("First", headline());
        assertEquals("small", ad.getLayout());

        // Moving keeps the size: left = 100 - 50 = 50 and top = 100 - 150 = -50, so margins may go
        // negative and push the ad past the top edge.
        ad.updatePosition(100, 100);
        params = (FrameLayout.LayoutParams) overlay(activity).getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(-50, params.topMargin);
    }

    @Test
    public void refreshAdLoadsTheNextAd() {
        NativeImmersiveAd ad = loaded("immersive-refresh", 0);
        ad.show();

        ad.refreshAd("immersive-refresh", request);
        idle(0);
        ad.show();

        // Unlike NativeBannerAd, a manual refresh here reports onNativeAdLoaded again, giving a
        // count of 2.
        assertEquals(2, events.count("onNativeAdLoaded"));
        assertEquals("Second", headline());
    }

    @Test
    public void autoRefreshRedrawsAfterTheIntervalUntilPaused() {
        NativeImmersiveAd ad = loaded("immersive-auto", 30);
        ad.show();

        // While paused, the 30 second timer does not fire, so "First" is still drawn after 31
        // seconds.
        ad.pauseRefresh();
        idle(31_000);
        assertEquals("First", headline());

        View replaced = overlay(activity).findViewById(R.id.ad_headline);
        // Resuming restarts the timer, so "Second" is drawn 31 seconds later. onNativeAdLoaded
        // still stays at 1 for an auto refresh, and the replaced ad's view no longer reports
        // clicks.
        ad.resumeRefresh("immersive-auto", request);
        idle(31_000);
        assertEquals("Second", headline());
        assertEquals(1, events.count("onNativeAdLoaded"));
        replaced.performClick();
        assertEquals("the replaced ad is destroyed", 0, events.count("onAdClicked"));
    }

    @Test
    public void hideDuringAnAutoRefreshEndsIt() {
        NativeImmersiveAd ad = loaded("immersive-late", 30);
        ad.show();
        // Idling to 29 seconds and then calling runOneTask runs the next scheduled task, the
        // refresh due at 30 seconds, so a refresh is under way when hide is called.
        idle(29_000);
        shadowOf(Looper.getMainLooper()).runOneTask();

        ad.hide();
        // After hide and 61 more seconds, the refresh under way is dropped: "First" is still
        // shown, and no load or failure is reported.
        idle(61_000);
        ad.show();

        assertEquals("First", headline());
        assertEquals(1, events.count("onNativeAdLoaded"));
        assertEquals(0, events.count("onNativeAdFailedToLoad"));
    }

    @Test
    public void hideStopsAutoRefreshAndDestroyReports() {
        NativeImmersiveAd ad = loaded("immersive-hide", 30);
        ad.show();

        ad.hide();
        idle(31_000);
        assertFalse(ad.isVisible());
        assertNull(overlay(activity));
        // hide reports onAdClosed and stops the timer, and the same ad comes back on the next
        // show.
        assertEquals(1, events.count("onAdClosed"));
        ad.show();
        assertEquals("First", headline());

        ad.destroy();
        idle(0);
        assertNull(overlay(activity));
        assertEquals(1, events.count("onAdDestroyed"));
        // After destroy, show reports onAdFailedToShow instead of redrawing.
        ad.show();
        assertEquals(1, events.count("onAdFailedToShow"));
    }
}
