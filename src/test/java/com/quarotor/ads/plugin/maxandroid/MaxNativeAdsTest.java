package com.quarotor.ads.plugin.maxandroid;

import static com.google.unity.ads.Recorder.click;
import static com.google.unity.ads.Recorder.content;
import static com.google.unity.ads.Recorder.idle;
import static com.google.unity.ads.Recorder.overlay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.google.unity.ads.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxNativeAdsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own activity and an empty
     * recorder.
     */
    private final Activity activity = Recorder.startActivity();
    private final Recorder events = new Recorder();

    private NativeBanner loadedBanner(String unit, BannerOptions options) {
        MaxNativeAdLoader.queueAd(unit, "Title", "Body", "Play", 0.0123, "AppLovin");
        NativeBanner banner = new NativeBanner(activity, events.as(UnityNativeAdCallback.class), options);
        banner.load(unit);
        // Delivery is posted to the main looper; idle(0) runs it so the banner is loaded on
        // return.
        idle(0);
        return banner;
    }

    private NativeFull shownFull(String unit, FullOptions options) {
        MaxNativeAdLoader.queueAd(unit, "Full title", "Full body", "Play", 0.5, "AppLovin");
        NativeFull full = new NativeFull(activity, events.as(UnityNativeAdCallback.class), options);
        full.load(unit);
        idle(0);
        full.show();
        return full;
    }

    private String text(int id) {
        // Looks only in the newest overlay, so after several shows it reads the last one added.
        return ((TextView) overlay(activity).findViewById(id)).getText().toString();
    }

    private static boolean isExpandedLayout(View banner) {
        // Follows a fixed path: the banner's first child, then that frame's first child, taken as
        // the root LinearLayout; vertical orientation counts as the expanded layout, so any change
        // to that view tree breaks these casts.
        LinearLayout root = (LinearLayout) ((FrameLayout) ((FrameLayout) banner).getChildAt(0)).getChildAt(0);
        return root.getOrientation() == LinearLayout.VERTICAL;
    }

    @Test
    public void bannerLoadThenShowSizesAShareOfTheScreen() {
        NativeBanner banner = loadedBanner("max-banner", new BannerOptions(2f, Gravity.TOP, false));
        assertEquals(1, events.count("onNativeAdLoaded"));

        banner.show();

        assertTrue(banner.isVisible());
        assertEquals("Title", text(R.id.title_text_view));
        assertEquals("Body", text(R.id.body_text_view));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay(activity).getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity);
        // Options of 2f are expected to give 5% of the display height, truncated by the int cast:
        // a 2000-pixel-high display would give 100.
        assertEquals((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.05f), params.height);
        assertFalse(isExpandedLayout(overlay(activity)));
    }

    @Test
    public void collapsibleBannerExpandsAndCollapses() {
        NativeBanner banner = loadedBanner("max-expand", new BannerOptions(30f, Gravity.BOTTOM, true));
        // Expansion may be set before show, and the banner is then shown in the expanded layout.
        banner.setExpanded(true);
        banner.show();
        assertTrue(banner.isExpanded());
        assertTrue(isExpandedLayout(overlay(activity)));

        // Changing the state while shown swaps the layout in place, and the title check confirms
        // the ad text is bound again.
        banner.setExpanded(false);

        assertFalse(isExpandedLayout(overlay(activity)));
        assertEquals("Title", text(R.id.title_text_view));
    }

    @Test
    public void collapseButtonHidesCollapsesAndReportsClosed() {
        NativeBanner banner = loadedBanner("max-collapse", new BannerOptions(30f, Gravity.BOTTOM, true));
        banner.setExpanded(true);
        banner.show();

        click(overlay(activity), R.id.btn_collapse);
        // 400 ms of looper time lets the delayed work after the click run before the state is
        // checked.
        idle(400);

        assertFalse(banner.isVisible());
        assertFalse(banner.isExpanded());
        // overlay still finds the banner here, so hiding leaves its view attached, now in the
        // collapsed layout.
        assertFalse(isExpandedLayout(overlay(activity)));
        assertEquals(1, events.count("onNativeAdClosed"));
    }

    @Test
    public void closeButtonCanBeDisabled() {
        NativeBanner banner = loadedBanner("max-disable", new BannerOptions());
        banner.show();

        banner.setCloseButtonEnabled(false);

        assertFalse(overlay(activity).findViewById(R.id.btn_collapse).isEnabled());
    }

    @Test
    public void bannerRevenueClickAndDestroy() {
        NativeBanner banner = loadedBanner("max-revenue", new BannerOptions());
        banner.show();
        assertArrayEquals(new Object[]{0.0123, "AppLovin"}, events.lastArgs.get("onNativeAdRevenuePaid"));
        assertEquals(1, events.count("onNativeAdImpression"));

        click(overlay(activity), R.id.cta_button);
        assertEquals(1, events.count("onNativeAdClicked"));

        banner.destroy();
        // destroy removes the banner from the content frame, so no overlay remains.
        assertNull(overlay(activity));
        assertFalse(banner.isLoaded());
    }

    @Test
    public void fullShowsABlackOverlayAndDestroyRemovesIt() {
        NativeFull full = shownFull("max-full", new FullOptions(true, 5));

        assertTrue(full.isShow());
        assertEquals(Color.BLACK, ((ColorDrawable) overlay(activity).getBackground()).getColor());
        assertEquals("Full title", text(R.id.ad_headline));
        assertEquals(1, events.count("onNativeAdImpression"));
        // With FullOptions(true, 5) the close control starts invisible instead of showing a
        // countdown.
        assertEquals(View.INVISIBLE, overlay(activity).findViewById(R.id.btn_close_container).getVisibility());

        full.destroy();
        // The removal is posted, so the looper must run before the frame is checked.
        idle(0);
        assertEquals(0, content(activity).getChildCount());
        assertFalse(full.isAdAvailable());
    }

    @Test
    public void fullCountdownThenCloseButtonClosesTheAd() throws InterruptedException {
        NativeFull full = shownFull("max-countdown", new FullOptions(false, 1));
        View close = overlay(activity).findViewById(R.id.btn_close_container);
        // Runs what show posted so the countdown text is set; with FullOptions(false, 1) it starts
        // at 1 with the close control disabled.
        idle(0);
        assertEquals("1", text(R.id.countdown_text));
        assertFalse(close.isEnabled());

        // Polls in wall-clock time: up to 60 naps of 50 ms, 3 s in all, each followed by idle(0)
        // so tasks posted meanwhile run; it stops as soon as close is enabled.
        for (int i = 0; i < 60 && !close.isEnabled(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // Once the countdown ends the text reads X, and the click then closes the ad at once, with
        // no idle needed.
        assertEquals("X", text(R.id.countdown_text));
        close.performClick();

        assertFalse(full.isShow());
        assertEquals(1, events.count("onNativeAdClosed"));
        assertEquals(0, content(activity).getChildCount());
    }

    @Test
    public void fullClosedFromUnitysThreadLeavesTheScreenAndCannotShowAgain() throws InterruptedException {
        NativeFull full = shownFull("max-close", new FullOptions(true, 5));
        idle(100);

        // close runs on a plain thread as a call from Unity would; join ensures it has returned
        // before the looper runs what it posted.
        Thread unity = new Thread(full::close);
        unity.start();
        unity.join();
        idle(100);

        assertEquals(0, content(activity).getChildCount());
        // A pending layout request here would mean the frame had not been laid out again since the
        // ad left.
        assertFalse("the screen is laid out again without it", content(activity).isLayoutRequested());
        assertEquals(1, events.count("onNativeAdClosed"));
        assertFalse(full.isAdAvailable());
        // A closed ad cannot be shown again: show reports a failure instead.
        full.show();
        assertEquals(1, events.count("onNativeAdShowFailed"));
    }

    @Test
    public void errorPaths() {
        // Showing either kind before any load fails; the last failure's first argument is 0.
        new NativeBanner(activity, events.as(UnityNativeAdCallback.class), new BannerOptions()).show();
        new NativeFull(activity, events.as(UnityNativeAdCallback.class), new FullOptions(false, 1)).show();
        assertEquals(2, events.count("onNativeAdShowFailed"));
        assertEquals(0, events.lastArgs.get("onNativeAdShowFailed")[0]);

        new NativeFull(activity, events.as(UnityNativeAdCallback.class), new FullOptions(false, 1)).load("max-empty");
        idle(0);
        assertEquals(204, ((MaxError) events.lastArgs.get("onNativeAdLoadFailed")[0]).getCode());
    }
}
