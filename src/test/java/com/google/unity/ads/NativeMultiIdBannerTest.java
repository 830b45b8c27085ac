/*
 * Tests NativeMultiIdBanner, which loads two units, unit-1 with "First" and unit-2 with "Second".
 * It moves through display states 0, 1 and 2 as the collapse button, ad clicks or setExpand drive
 * it. With multiple expanded on, the collapse button goes from 0 (first expanded) to 1 (second
 * expanded) to 2 (collapsed) and then hides the banner; with it off, 0 goes straight to 2. The
 * tests also cover the fake collapse button, the collapse delay, refreshing by state, failure
 * reporting and the blurred background.
 */
package com.google.unity.ads;

import static com.google.unity.ads.NativeBannerAdTest.queue;
import static com.google.unity.ads.Recorder.click;
import static com.google.unity.ads.Recorder.idle;
import static com.google.unity.ads.Recorder.overlay;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeMultiIdBannerTest {
    private final Activity activity = Recorder.startActivity();
    private final Recorder events = new Recorder();
    private final AdRequest request = new AdRequest.Builder().build();

    /**
     * Compact collapsed style with 250 and 60 heights. multipleExpanded and the collapse delay in
     * seconds vary per test.
     */
    private NativeMultiIdBanner loaded(String unit, boolean multipleExpanded, int collapseDelay) {
        queue(unit + "-1", "First", null, Collections.emptyList());
        queue(unit + "-2", "Second", null, Collections.emptyList());
        NativeMultiIdBanner banner = new NativeMultiIdBanner(activity,
                events.as(UnityNativeAdCallback.class), new NativeMultiIdBannerConfig(true, false,
                false, 1, Gravity.BOTTOM, 250, 60, "compact", multipleExpanded, collapseDelay));
        banner.loadAds(unit + "-1", unit + "-2", request);
        idle(0);
        return banner;
    }

    private String headline() {
        return ((TextView) overlay(activity).findViewById(R.id.ad_headline)).getText().toString();
    }

    @Test
    public void loadsBothUnitsOnceAndShowsTheFirstExpanded() {
        NativeMultiIdBanner banner = loaded("multi-show", true, 0);
        // Both units have loaded, yet one onNativeAdLoaded is reported for the pair.
        assertEquals(1, events.count("onNativeAdLoaded"));

        banner.show();

        assertEquals(0, banner.getDisplayState());
        assertEquals("First", headline());
        assertNotNull(overlay(activity).findViewById(R.id.ad_media));
        // getHeight returns the raw expanded value 250 in state 0, and 60 once collapsed.
        assertEquals(250, banner.getHeight());
    }

    @Test
    public void collapseButtonStepsThroughTheStates() {
        NativeMultiIdBanner banner = loaded("multi-steps", true, 0);
        banner.show();
        click(overlay(activity), R.id.iv_dow);
        assertEquals(1, banner.getDisplayState());
        assertEquals("Second", headline());
        click(overlay(activity), R.id.iv_dow);
        assertEquals(2, banner.getDisplayState());
        // State 2 is collapsed and shows the first ad again. A further press hides the banner.
        assertEquals("First", headline());
        click(overlay(activity), R.id.iv_dow);
        assertFalse(banner.isVisible());

        NativeMultiIdBanner single = loaded("multi-single", false, 0);
        single.show();
        click(overlay(activity), R.id.iv_dow);
        // Without multiple expanded, one press goes from 0 to 2, and the collapsed state then
        // shows the second ad.
        assertEquals(2, single.getDisplayState());
        assertEquals("Second", headline());
    }

    @Test
    public void clickOnTheFirstAdStepsToo() {
        NativeMultiIdBanner banner = loaded("multi-click", true, 0);
        banner.show();

        // Clicking the first ad counts as a click and moves to state 1. Clicking again in state 1
        // does not move further.
        click(overlay(activity), R.id.ad_headline);

        assertEquals(1, events.count("onAdClicked"));
        assertEquals(1, banner.getDisplayState());
        click(overlay(activity), R.id.ad_headline);
        assertEquals(1, banner.getDisplayState());
    }

    @Test
    public void fakeButtonTakesTheClickInStateZero() {
        NativeMultiIdBanner banner = loaded("multi-fake", false, 0);
        // Set before show. In state 0 the fake iv_dow_2 is visible and takes the press, while
        // iv_dow is not clickable; the press goes straight to state 2.
        banner.useFakeCollapseButton(true);
        banner.show();

        View fake = overlay(activity).findViewById(R.id.iv_dow_2);
        assertEquals(View.VISIBLE, fake.getVisibility());
        assertFalse(overlay(activity).findViewById(R.id.iv_dow).isClickable());
        fake.performClick();
        assertEquals(2, banner.getDisplayState());
    }

    @Test
    public void collapseButtonWorksAfterTheDelay() {
        NativeMultiIdBanner banner = loaded("multi-delay", false, 2);
        banner.show();
        View collapse = overlay(activity).findViewById(R.id.iv_dow);

        // With a 2 second delay, the collapse button stays unclickable until 2000 ms of looper
        // time have passed.
        assertFalse(collapse.isClickable());
        idle(2_000);
        assertTrue(collapse.isClickable());
    }

    @Test
    public void setExpandCollapsesAndExpands() {
        NativeMultiIdBanner banner = loaded("multi-expand", true, 0);
        banner.show();

        // setExpand(false) jumps to state 2 at the 60 height, and setExpand(true) returns to 0,
        // not 1.
        banner.setExpand(false);
        assertEquals(2, banner.getDisplayState());
        assertFalse(banner.isExpanded());
        assertEquals(60, banner.getHeight());

        banner.setExpand(true);
        assertEquals(0, banner.getDisplayState());
    }

    @Test
    public void refreshReloadsTheUnitOfTheCurrentState() {
        NativeMultiIdBanner banner = loaded("multi-refresh", true, 0);
        banner.show();
        // One press moves to state 1, so refreshAds reloads unit -2, reports it through onRefresh
        // and draws the newly queued "Second again".
        click(overlay(activity), R.id.iv_dow);
        queue("multi-refresh-2", "Second again", null, Collections.emptyList());

        banner.refreshAds(request);
        idle(0);

        assertArrayEquals(new Object[]{"multi-refresh-2"}, events.lastArgs.get("onRefresh"));
        assertEquals("Second again", headline());
    }

    @Test
    public void failedLoadsAndRefreshesAreReported() {
        NativeMultiIdBanner banner = new NativeMultiIdBanner(activity,
                events.as(UnityNativeAdCallback.class), new NativeMultiIdBannerConfig(true, false,
                false, 1, Gravity.BOTTOM, 250, 60, "full", true, 0));
        banner.show();
        assertEquals(1, events.count("onAdFailedToShow"));

        // Only the first unit has an ad queued, so loadAds fails with code 3 and reports no load.
        // Both units must load.
        queue("multi-fail-1", "First", null, Collections.emptyList());
        banner.loadAds("multi-fail-1", "multi-fail-2", request);
        idle(0);
        assertEquals(3, ((LoadAdError) events.lastArgs.get("onNativeAdFailedToLoad")[0]).getCode());
        assertEquals(0, events.count("onNativeAdLoaded"));

        // show fails again, and refreshAds on a banner that never loaded reports onRefreshFailed
        // once.
        banner.show();
        banner.refreshAds(request);
        idle(0);
        assertEquals(1, events.count("onRefreshFailed"));
    }

    /**
     * NATIVE graphics mode gives real pixel operations, which the blur check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstImageIsBlurredIntoTheExpandedBackground() throws Exception {
        File png = new File(activity.getCacheDir(), "image.png");
        // 40 by 20, left half black and right half white, so a blur must grey the seam pixels at x
        // = 19 and 20 while x = 0 stays black.
        Bitmap halves = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(halves).drawRect(20, 0, 40, 20, white);
        try (FileOutputStream out = new FileOutputStream(png)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Queued before loaded() queues its own "First" for the same unit. The test relies on the
        // earlier entry, the one with the image, being delivered first.
        queue("multi-blur-1", "First", null, List.of(Uri.fromFile(png)));
        NativeMultiIdBanner banner = loaded("multi-blur", true, 0);
        banner.show();
        idle(0);

        ImageView background = overlay(activity).findViewById(R.id.background);
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // Pixels are read on row 10, the middle. The seam's red channel must land strictly between
        // 0 and 255.
        assertEquals(Color.BLACK, blurred.getPixel(0, 10));
        for (int x : new int[]{19, 20}) {
            int grey = Color.red(blurred.getPixel(x, 10));
            assertTrue("edge pixel " + x + " is " + grey, grey > 0 && grey < 255);
        }
    }
}
