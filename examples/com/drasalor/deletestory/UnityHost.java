/*
 * Drives the five native ad classes from one Robolectric test the way a Unity game would. For each
 * ad it queues an ad for a unit, builds the class with a proxy callback that prints every call,
 * loads, lets the main looper run, shows, and prints the text of the headline view it finds on
 * screen. It then hides, collapses or closes the ad and destroys it. The AdMob-side classes share
 * one callback interface and the MAX-side classes another, so printing builds a proxy for
 * whichever interface it is given. Nothing is asserted; the printed event log is the output.
 */
package com.drasalor.deletestory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.unity.ads.BannerOption;
import com.google.unity.ads.NativeBannerAd;
import com.google.unity.ads.NativeImmersiveAd;
import com.google.unity.ads.NativeImmersiveOptions;
import com.google.unity.ads.NativeMultiIdBanner;
import com.google.unity.ads.NativeMultiIdBannerConfig;
import com.google.unity.ads.R;
import com.quarotor.ads.plugin.maxandroid.BannerOptions;
import com.quarotor.ads.plugin.maxandroid.FullOptions;
import com.quarotor.ads.plugin.maxandroid.NativeBanner;
import com.quarotor.ads.plugin.maxandroid.NativeFull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the Unity game's part: it starts the player's activity, hands each ad a callback that
 * prints every event (as Unity's AndroidJavaProxy would receive it), and drives the five ad
 * classes through load, show, hide or close, and destroy. Run: mvn test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Built for each test instance. setup() takes the activity through create, start and resume,
     * so ads can attach views under its content frame.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdRequest request = new AdRequest.Builder().build();

    /**
     * Returns an implementation of the given interface whose every method prints "[ad] name(args)"
     * and returns null. Returning null works here because every method in both callback interfaces
     * returns void. Load errors print as their code and message, so a LoadAdError with code 3
     * prints "code 3 <message>". Other arguments go through String.valueOf, so a paid event prints
     * as onPaidEvent(1, 1500, USD).
     */
    private static <T> T printing(Class<T> type, String ad) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    List<String> shown = new ArrayList<>();
                    // A proxy receives null rather than an empty array for a method without
                    // arguments, so null is swapped for an empty array and such calls print as
                    // onAdImpression().
                    for (Object arg : args == null ? new Object[0] : args) {
                        shown.add(arg instanceof LoadAdError ? "code " + ((LoadAdError) arg).getCode()
                                + " " + ((LoadAdError) arg).getMessage()
                                : arg instanceof MaxError ? "code " + ((MaxError) arg).getCode()
                                + " " + ((MaxError) arg).getMessage() : String.valueOf(arg));
                    }
                    System.out.println("[" + ad + "] " + method.getName() + "(" + String.join(", ", shown) + ")");
                    return null;
                }));
    }

    /**
     * Runs every main-looper task that falls due within the next millis of virtual time, advancing
     * the clock. idle(0) runs only work that is already due, such as a finished load.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes the first view with this id under the content frame and prints "nothing" when there is
     * none. Because the result is assigned to TextView, an id that belongs to another view type
     * throws ClassCastException.
     */
    private void printOnScreen(String ad, int id) {
        TextView text = activity.findViewById(android.R.id.content).findViewById(id);
        System.out.println("[" + ad + "] on screen: " + (text == null ? "nothing" : "\"" + text.getText() + "\""));
    }

    /**
     * Writes a blank 64 by 64 bitmap as PNG to the cache dir and returns its file Uri, so the
     * banner has a real file to decode. PNG is lossless, so the quality of 100 has no effect.
     * Every call overwrites the same icon.png.
     */
    private Uri writeIcon() throws Exception {
        File png = new File(activity.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }

    /**
     * Queues one ad for the unit with the headline given and a fixed body, "Install" call to
     * action, 4.5 rating, "Free" price, no images and a paid value of 1500 micros USD.
     */
    private void queueAdMob(String unit, String headline, Uri icon) {
        AdLoader.queueAd(unit, headline, "A native ad from the stand-in", "Install", 4.5, "Free",
                icon, Collections.emptyList(), new MediaContent(false), new AdValue(1, 1500, "USD"));
    }

    @Test
    public void playTheUnitySide() throws Exception {
        // The banner is the only ad given an icon file; the others pass null.
        queueAdMob("admob-banner", "AdMob banner headline", writeIcon());
        // Collapsible, no slide animation, close button hides the banner, ad info position 1,
        // bottom gravity, 250 dp expanded and 60 dp collapsed, "full" collapsed layout.
        NativeBannerAd banner = new NativeBannerAd(activity,
                printing(com.google.unity.ads.UnityNativeAdCallback.class, "NativeBannerAd"),
                new BannerOption(true, false, true, 1, Gravity.BOTTOM, 250, 60, "full"));
        banner.loadAd("admob-banner", request);
        // Lets the load finish on the main looper before show, the same order the tests follow.
        idle(0);
        banner.show();
        // A second idle after show gives the icon decoded from writeIcon's file time to reach its
        // view.
        idle(0);
        printOnScreen("NativeBannerAd", R.id.ad_headline);
        banner.hide();
        banner.destroy();
        // Each ad is destroyed and idled before the next is queued, so the next screen lookup
        // meets the new ad's views and not leftovers.
        idle(0);

        queueAdMob("admob-immersive", "AdMob immersive headline", null);
        // Expanded layout, a 30 second auto refresh and AdChoices corner 0.
        NativeImmersiveAd immersive = new NativeImmersiveAd(activity,
                printing(com.google.unity.ads.UnityNativeAdCallback.class, "NativeImmersiveAd"),
                new NativeImmersiveOptions(R.layout.admob_banner_layout_expanded, 30, 0));
        immersive.loadAd("admob-immersive", request);
        idle(0);
        // Style "small", centred on (160, 240) at 300 by 250 px. Going by NativeImmersiveAdTest,
        // the left margin is 160 - 150 = 10 and the top margin is 240 - 125 = 115.
        immersive.updatePositionAndShow("small", 160, 240, 300, 250);
        printOnScreen("NativeImmersiveAd", R.id.ad_headline);
        immersive.hide();
        immersive.destroy();
        idle(0);

        queueAdMob("admob-multi-1", "AdMob first headline", null);
        queueAdMob("admob-multi-2", "AdMob second headline", null);
        // Compact collapsed layout, a separate expanded state for the second ad, and no delay
        // before the collapse button works.
        NativeMultiIdBanner multi = new NativeMultiIdBanner(activity,
                printing(com.google.unity.ads.UnityNativeAdCallback.class, "NativeMultiIdBanner"),
                new NativeMultiIdBannerConfig(true, false, false, 1, Gravity.BOTTOM, 250, 60, "compact", true, 0));
        // Both units load as a pair, so one onNativeAdLoaded covers them.
        multi.loadAds("admob-multi-1", "admob-multi-2", request);
        idle(0);
        multi.show();
        printOnScreen("NativeMultiIdBanner", R.id.ad_headline);
        multi.hide();
        multi.destroy();
        idle(0);

        MaxNativeAdLoader.queueAd("max-banner", "MAX banner title", "A MAX native ad", "Play", 0.0123, "AppLovin");
        // 12 percent of the screen height, bottom gravity, with an expanded layout.
        NativeBanner maxBanner = new NativeBanner(activity,
                printing(com.quarotor.ads.plugin.maxandroid.UnityNativeAdCallback.class, "NativeBanner"),
                new BannerOptions(12f, Gravity.BOTTOM, true));
        maxBanner.load("max-banner");
        idle(0);
        maxBanner.show();
        printOnScreen("NativeBanner", R.id.title_text_view);
        // findViewById returns null if the shown layout has no btn_collapse, and performClick then
        // throws. The 400 ms idle lets any delayed work posted by the click run before destroy.
        activity.findViewById(android.R.id.content).findViewById(R.id.btn_collapse).performClick();
        idle(400);
        maxBanner.destroy();

        MaxNativeAdLoader.queueAd("max-full", "MAX full-screen title", "A MAX native ad", "Play", 0.5, "AppLovin");
        // Countdown not manual, length 0 seconds.
        NativeFull full = new NativeFull(activity,
                printing(com.quarotor.ads.plugin.maxandroid.UnityNativeAdCallback.class, "NativeFull"),
                new FullOptions(false, 0));
        full.load("max-full");
        idle(0);
        full.show();
        idle(0);
        printOnScreen("NativeFull", R.id.ad_headline);
        // Like the collapse click, this throws if the shown layout has no btn_close_container.
        activity.findViewById(android.R.id.content).findViewById(R.id.btn_close_container).performClick();
        full.destroy();
        idle(0);
    }
}
