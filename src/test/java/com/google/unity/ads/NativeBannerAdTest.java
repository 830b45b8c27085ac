/*
 * Checks NativeBannerAd's whole lifecycle against a recording callback. Each test queues ads for a
 * unit name of its own, loads them, and lets the result arrive by idling the main looper. It then
 * inspects the view placed over the content frame and the recorded callback names and arguments.
 * One Recorder per test instance keeps counting across every ad a test creates, which is why later
 * checks expect totals such as 2.
 */
package com.google.unity.ads;

import static com.google.unity.ads.Recorder.click;
import static com.google.unity.ads.Recorder.idle;
import static com.google.unity.ads.Recorder.overlay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerAdTest {
    /**
     * As used below, events.as(type) gives a recording callback, events.events lists call names in
     * order, count(name) tallies one name, and lastArgs maps a name to its latest arguments.
     */
    private final Activity activity = Recorder.startActivity();
    private final Recorder events = new Recorder();
    private final AdRequest request = new AdRequest.Builder().build();

    /**
     * Package-visible so the other test classes can import it. The AdValue(1, 1500, "USD") here is
     * what onPaidEvent is checked against as {1, 1500L, "USD"}.
     */
    static void queue(String unit, String headline, Uri icon, List<Uri> images) {
        AdLoader.queueAd(unit, headline, "Body", "Install", 4.5, "Free", icon, images,
                new MediaContent(false), new AdValue(1, 1500, "USD"));
    }

    private static BannerOption option(boolean collapsible, boolean closeHides) {
        return option(collapsible, closeHides, false);
    }

    /**
     * Fixed settings are ad info position 1, bottom gravity, 250 dp expanded, 60 dp collapsed and
     * the "full" collapsed layout, which has no media view.
     */
    private static BannerOption option(boolean collapsible, boolean closeHides, boolean animated) {
        return new BannerOption(collapsible, animated, closeHides, 1, Gravity.BOTTOM, 250, 60, "full");
    }

    /**
     * Queues, builds and loads, then idle(0) so onNativeAdLoaded has arrived before the caller
     * shows the ad.
     */
    private NativeBannerAd loaded(BannerOption option, String unit) {
        queue(unit, "Headline", null, Collections.emptyList());
        NativeBannerAd ad = new NativeBannerAd(activity, events.as(UnityNativeAdCallback.class), option);
        ad.loadAd(unit, request);
        idle(0);
        return ad;
    }

    /**
     * The same truncating dp-to-px formula as BannerOption.getHeight, so expected heights match
     * exactly.
     */
    private int dp(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Fails if no overlay is on screen, so it is called only while the ad is visible.
     */
    private String text(int id) {
        return ((TextView) overlay(activity).findViewById(id)).getText().toString();
    }

    @Test
    public void loadThenShowFillsTheLayoutOverTheContent() {
        NativeBannerAd ad = loaded(option(true, false), "banner-show");
        assertEquals(1, events.count("onNativeAdLoaded"));

        ad.show();

        assertTrue(ad.isVisible());
        assertEquals("Headline", text(R.id.ad_headline));
        assertEquals("Body", text(R.id.ad_body));
        assertEquals("Install", text(R.id.ad_call_to_action));
        assertEquals("Free", text(R.id.price));
        assertEquals(4.5f, ((RatingBar) overlay(activity).findViewById(R.id.rating)).getRating(), 0.01);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay(activity).getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        // Shown expanded, so the height is the 250 dp expanded value and not 60.
        assertEquals(dp(250), params.height);
        assertTrue(events.events.contains("onViewUpdated"));
    }

    @Test
    public void impressionClickAndPaidValueReachTheCallback() {
        // show alone must fire both the impression and the paid event.
        loaded(option(false, false), "banner-events").show();

        assertEquals(1, events.count("onAdImpression"));
        assertArrayEquals(new Object[]{1, 1500L, "USD"}, events.lastArgs.get("onPaidEvent"));
        // A click on the headline must report click, open and close as the last three events, in
        // that order.
        click(overlay(activity), R.id.ad_headline);
        assertEquals(List.of("onAdClicked", "onAdOpened", "onAdClosed"),
                events.events.subList(events.events.size() - 3, events.events.size()));
    }

    @Test
    public void setExpandedSwitchesTheLayout() {
        NativeBannerAd ad = loaded(option(true, false), "banner-expand");
        ad.show();
        // The expanded layout holds the media view; after collapsing, the "full" layout must not.
        assertNotNull(overlay(activity).findViewById(R.id.ad_media));

        ad.setExpanded(false);

        assertFalse(ad.getExpanded());
        assertNull(overlay(activity).findViewById(R.id.ad_media));
        assertEquals(dp(60), overlay(activity).getLayoutParams().height);
    }

    @Test
    public void closeButtonCollapsesOrHidesAsTheOptionSays() {
        NativeBannerAd collapsing = loaded(option(true, false), "banner-collapse");
        collapsing.show();
        // With collapseButtonHideBanner false, the close button collapses the banner and it stays
        // visible.
        click(overlay(activity), R.id.iv_dow);
        assertEquals(1, events.count("onAdButtonCloseClick"));
        assertFalse(collapsing.getExpanded());
        assertTrue(collapsing.isVisible());
        // Destroyed and idled before the next ad so overlay() finds the new banner's view.
        collapsing.destroy();
        idle(0);

        NativeBannerAd hiding = loaded(option(true, true), "banner-hide");
        hiding.show();
        click(overlay(activity), R.id.iv_dow);
        // Counts build up on the shared recorder, so 2 means one close click per banner so far.
        assertEquals(2, events.count("onAdButtonCloseClick"));
        assertFalse(hiding.isVisible());
        assertNull(overlay(activity));
        // Hiding reports onAdClosed once; the collapsing banner never did.
        assertEquals(1, events.count("onAdClosed"));

        NativeBannerAd sliding = loaded(option(true, true, true), "banner-slide");
        sliding.show();
        click(overlay(activity), R.id.iv_dow);
        // With the slide animation, the close ends in destroy once 400 ms have run. onAdDestroyed
        // reaches 2, one from the collapsing banner and one from the sliding one, since the hiding
        // banner was only hidden. A later show then reports onAdFailedToShow.
        idle(400);
        assertNull(overlay(activity));
        assertEquals(2, events.count("onAdDestroyed"));
        sliding.show();
        assertEquals(1, events.count("onAdFailedToShow"));
    }

    @Test
    public void refreshWhileShownRedrawsAndReportsOnRefresh() {
        NativeBannerAd ad = loaded(option(false, false), "banner-refresh");
        ad.show();
        // Kept so the test can show that the old ad is detached: clicking it after the refresh
        // must record no click.
        View replaced = overlay(activity).findViewById(R.id.ad_headline);
        queue("banner-refresh", "Second", null, Collections.emptyList());

        ad.refreshAd("banner-refresh", request);
        idle(0);

        assertArrayEquals(new Object[]{"banner-refresh"}, events.lastArgs.get("onRefresh"));
        // A refresh reports onRefresh with the unit, not a second onNativeAdLoaded.
        assertEquals(1, events.count("onNativeAdLoaded"));
        assertEquals("Second", text(R.id.ad_headline));
        replaced.performClick();
        assertEquals("the replaced ad is destroyed", 0, events.count("onAdClicked"));
    }

    @Test
    public void hideKeepsTheAdForALaterShowAndDestroyReports() {
        NativeBannerAd ad = loaded(option(false, false), "banner-hide-show");
        ad.show();

        ad.hide();
        assertFalse(ad.isVisible());
        // hide removes the overlay but keeps the loaded ad, so the next show redraws "Headline"
        // without loading again.
        assertNull(overlay(activity));
        ad.show();
        assertEquals("Headline", text(R.id.ad_headline));

        ad.destroy();
        idle(0);
        assertNull(overlay(activity));
        assertEquals(1, events.count("onAdDestroyed"));
    }

    @Test
    public void errorPaths() {
        NativeBannerAd ad = new NativeBannerAd(activity, events.as(UnityNativeAdCallback.class),
                option(false, false));
        // Showing before any load reports onAdFailedToShow instead of throwing.
        ad.show();
        assertEquals(1, events.count("onAdFailedToShow"));

        // Nothing is queued for "banner-empty", so the load fails with error code 3.
        ad.loadAd("banner-empty", request);
        idle(0);
        assertEquals(3, ((LoadAdError) events.lastArgs.get("onNativeAdFailedToLoad")[0]).getCode());

        // Even with an ad now queued, refreshing an ad whose load failed reports neither onRefresh
        // nor onNativeAdLoaded.
        queue("banner-empty", "Late", null, Collections.emptyList());
        ad.refreshAd("banner-empty", request);
        idle(0);
        assertEquals(0, events.count("onRefresh") + events.count("onNativeAdLoaded"));
    }

    @Test
    public void iconUriIsDecodedIntoTheIconView() throws Exception {
        File png = new File(activity.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The odd 7 by 5 size means the assertions can only pass if the file's own pixels were
            // decoded into the view.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        queue("banner-icon", "Icon", Uri.fromFile(png), Collections.emptyList());
        NativeBannerAd ad = new NativeBannerAd(activity, events.as(UnityNativeAdCallback.class),
                option(false, false));
        ad.loadAd("banner-icon", request);
        idle(0);
        ad.show();
        // The icon reaches its view only after this extra idle following show.
        idle(0);

        ImageView icon = overlay(activity).findViewById(R.id.ad_app_icon);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }
}
