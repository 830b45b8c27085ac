/*
 * Loads a Google Mobile Ads native ad and shows it as an inflated NativeAdView inside a
 * FrameLayout that is added to the activity's content root, placed by a center point and a size.
 * loadAd builds an AdLoader. On success it destroys the ad being replaced, then either redraws the
 * view (timer refresh while visible) or reports onNativeAdLoaded, and re-arms a main-looper timer
 * that reloads after the options' refresh interval. The container field doubles as the visibility
 * flag: updateAdView creates it, while hide and destroy remove it. View work is posted with
 * runOnUiThread, and refreshRunnable is shared between the timer and loadAd's check for a stopped
 * refresh.
 */
package com.google.unity.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeImmersiveAd extends BaseNativeAd implements INativeImmersive {
    static final String TAG = "NativeImmersiveAd-Unity";
    private final NativeImmersiveOptions options;
    /**
     * The inflated ad view currently inside the container; each updateAdView swaps it for a fresh
     * one.
     */
    private View currentAdView;
    /**
     * The pending auto-refresh task, or null when no timer is armed; loadAd reads this null to
     * tell that a refresh was stopped mid-load.
     */
    private Runnable refreshRunnable;
    /**
     * Set when a load starts and cleared on success or failure; refreshAd and autoRefresh do
     * nothing while it is true.
     */
    private boolean isLoading = false;

    /**
     * Style name passed to options.getLayoutId; updateAdView overwrites it with every layout it
     * shows.
     */
    private String layout = "";
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    /**
     * posX and posY are the ad's center and width and height its size; all four go into
     * FrameLayout.LayoutParams, so they act as pixels.
     */
    private int posX;
    private int posY;
    private int width;
    private int height;


    /**
     * The int layout selects the NativeImmersiveOptions, while nativeStyle becomes the layout
     * name, so the two similarly named parameters mean different things.
     */
    public NativeImmersiveAd(Activity activity, UnityNativeAdCallback callback, int posX, int posY, int width, int height, int layout, String nativeStyle) {
        super(activity, callback);
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.layout = nativeStyle;
        this.options = new NativeImmersiveOptions(layout);
    }

    /**
     * Position and size stay zero and the layout name empty until an updatePosition call sets
     * them.
     */
    public NativeImmersiveAd(Activity activity, UnityNativeAdCallback callback, NativeImmersiveOptions options) {
        super(activity, callback);
        this.options = options;
    }

    /**
     * Builds or rebuilds the on-screen ad on the UI thread: it ensures a container, drops the old
     * view, sizes the container, then inflates, binds and adds a new view. Any exception is only
     * logged, so a failed inflate or bind leaves the container empty and skips onViewUpdated.
     */
    private void updateAdView(String layout) {
        this.layout = layout;
        activity.runOnUiThread(() -> {
            try {
                // The container is added to the content root once and then reused until hide or
                // destroy removes it.
                if (adContainer == null) {
                    adContainer = new FrameLayout(activity);
                    ViewGroup rootView = activity.findViewById(android.R.id.content);
                    rootView.addView(adContainer);
                    // Draw the container above the other content views.
                    adContainer.setZ(99);
                }

                // Detaching the previous view first keeps one ad view in the container.
                if (currentAdView != null && currentAdView.getParent() != null) {
                    ((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
                    currentAdView = null;
                }

                // Example: width 300, height 250 and center (500, 400) give leftMargin 350 and
                // topMargin 275.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    getWidth(),
                    getHeight()
                );
                params.gravity = Gravity.NO_GRAVITY;
                params.leftMargin = getLeft();
                params.topMargin = getTop();
                adContainer.setLayoutParams(params);

                currentAdView = activity
                    .getLayoutInflater().inflate(options.getLayoutId(layout), null);
                if (currentAdView.getParent() != null) {
                    ((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
                }
                // The cast requires the layout's root to be a NativeAdView; otherwise the
                // ClassCastException is caught below.
                bindAdView(nativeAd, (NativeAdView) currentAdView);

                adContainer.addView(currentAdView);

                Log.d(TAG, String.format("Updated position - Left: %d, Top: %d, Width: %d, Height: %d",
                        params.leftMargin, params.topMargin, params.width, params.height));

                if(callback != null) {
                    Log.d(TAG, "Update view: change");
                    callback.onViewUpdated();
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to render ad: " + e.getMessage());
            }
        });
    }
    /**
     * Manual refresh; it loads with refresh false, so success calls onNativeAdLoaded instead of
     * redrawing, and the caller must show again.
     */
    public void refreshAd(String adUnitId, AdRequest adRequest) {
        if (isLoading) {
            Log.e(TAG, "Cannot refresh ad: Ad is currently loading");
            return;
        }
        Log.d(TAG, "Refreshing ad with adUnitId: " + adUnitId);
        loadAd(adUnitId, adRequest);
    }

    /**
     * Timer target; refresh true lets a visible ad be redrawn in place.
     */
    private void autoRefresh(String adUnitId, AdRequest adRequest) {
        if (isLoading) {
            Log.e(TAG, "Cannot refresh ad: Ad is currently loading");
            return;
        }
        Log.d(TAG, "Refreshing ad with adUnitId: " + adUnitId);
        loadAd(adUnitId, adRequest, true);
    }

    /**
     * Stopping first keeps at most one refresh posted. Example: an interval of 30 posts after
     * 30000 ms; zero or less leaves no timer. The timer fires once and the next successful load
     * re-arms it.
     */
    private void startRefreshTimer(String adUnitId, AdRequest adRequest) {
        stopRefreshTimer();
        float interval = options.getRefreshInterval();
        if (interval > 0) {
            refreshRunnable = () -> autoRefresh(adUnitId, adRequest);
            refreshHandler.postDelayed(refreshRunnable, (long) (interval * 1000)); // interval in seconds
        }
    }

    /**
     * removeCallbacks needs the same Runnable instance, which is why it is kept in a field.
     */
    private void stopRefreshTimer() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        loadAd(adUnitId, adRequest, false);
    }

    public void loadAd(String adUnitId, AdRequest adRequest, boolean refresh) {
        Log.d(TAG, "Loading ad with adUnitId: " + adUnitId);
        isLoading = true;
        // The refresh timer armed when this load began.
        final Runnable timer = refreshRunnable;

        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
            .forNativeAd(nativeAd -> {
                Log.d(TAG, "Ad loaded successfully");
                isLoading = false;
                // A refresh whose timer hide, destroy or pauseRefresh stopped while it loaded is
                // dropped: it neither replaces the ad nor re-arms the timer.
                if (refresh && timer != null && refreshRunnable == null) {
                    nativeAd.destroy();
                    return;
                }
                this.adUnitId = adUnitId;
                // The ad this one replaces is released.
                if (this.nativeAd != null) {
                    this.nativeAd.destroy();
                }
                this.nativeAd = nativeAd;
                // Only timer loads while the container exists redraw here; other loads just report
                // loaded.
                if (refresh && isVisible()) {
                    updateAdView(this.layout);
                } else if (this.callback != null) {
                    this.callback.onNativeAdLoaded();
                }

                // Every successful load re-arms the timer, giving the chain load, timer,
                // autoRefresh, load.
                startRefreshTimer(adUnitId, adRequest);

                // The paid listener is attached to each new ad, since the replaced one was
                // destroyed.
                nativeAd.setOnPaidEventListener(adValue -> {
                    if (this.callback != null) {
                        this.callback.onPaidEvent(
                                adValue.getPrecisionType(),
                                adValue.getValueMicros(),
                                adValue.getCurrencyCode()
                        );
                    }

                    Log.d(TAG, "Paid event triggered: " + adValue.getValueMicros() + " micros in " + adValue.getCurrencyCode());
                });
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.e(TAG, "Ad failed to load " + adError.getMessage());
                    // A failure clears the flag but does not re-arm the timer, so auto-refresh
                    // halts until resumeRefresh or another successful load.
                    isLoading = false;
                    if (NativeImmersiveAd.this.callback != null) {
                        NativeImmersiveAd.this.callback.onNativeAdFailedToLoad(adError);
                    }
                }

                @Override
                public void onAdOpened() {
                    if (NativeImmersiveAd.this.callback != null) {
                        NativeImmersiveAd.this.callback.onAdOpened();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (NativeImmersiveAd.this.callback != null) {
                        NativeImmersiveAd.this.callback.onAdClosed();
                    }
                }

                @Override
                public void onAdImpression() {
                    if (NativeImmersiveAd.this.callback != null) {
                        NativeImmersiveAd.this.callback.onAdImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (NativeImmersiveAd.this.callback != null) {
                        NativeImmersiveAd.this.callback.onAdClicked();
                    }
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Ad loaded successfully.");
                }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder()
                .setRequestCustomMuteThisAd(true)
                .setAdChoicesPlacement(options.getAdChoicePosition())
                .build())
            .build();

        adLoader.loadAd(adRequest);
    }

    @Override
    public void show() {
        // Uses the "small" style name by default.
        show("small");
    }
    public void show(String layout) {
        // A load must have succeeded first; otherwise the caller gets onAdFailedToShow.
        if (nativeAd == null) {
            if (callback != null) {
                callback.onAdFailedToShow();
            }
            Log.e(TAG, "NativeAd is null. Load the ad before showing.");
            return;
        }
        updateAdView(layout);
    }

    @Override
    public void hide() {
        // Removal is posted to the UI thread, so isVisible can stay true briefly after hide
        // returns, and onAdClosed below fires before the view is gone. The loaded ad is kept, so
        // show can display it again.
        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;

                if(callback != null) {
                    Log.d(TAG, "Update view: hide");
                    callback.onViewUpdated();
                }
            });
        } else {
            Log.e(TAG, "Ad container is null. Nothing to hide.");
        }
        // Stopping the timer here also makes a refresh that is already loading get dropped in
        // loadAd.
        stopRefreshTimer();

        if (callback != null) {
            callback.onAdClosed();
        }
    }

    @Override
    public boolean isVisible() {
        return adContainer != null;
    }

    @Override
    public void destroy() {
        // After destroy, show fails with onAdFailedToShow until another load succeeds.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            Log.d(TAG, "NativeAd destroyed.");
        }

        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;
            });
        }
        stopRefreshTimer();

        if (callback != null) {
            callback.onAdDestroyed();
        }
    }

    public boolean isShowing() {
        return adContainer != null;
    }

    /**
     * Converts pixels to dp, for example 2400 px at density 3.0 gives 800 dp.
     */
    private float getScreenHeightDp() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels / metrics.density;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Integer division rounds the half size down: center 500 with width 301 gives left 350.
     */
    public int getLeft() {
        return posX - (width / 2);
    }

    public int getTop() {
        return posY - (height / 2);
    }

    public void updatePosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
        updatePosition();
    }

    public void updatePosition(int posX, int posY, int adWidth, int adHeight) {
        Log.d(TAG, String.format("Update position: %s, %s, %s x %s", posX, posY, adWidth, adHeight));
        this.posX = posX;
        this.posY = posY;
        this.width = adWidth;
        this.height = adHeight;
        updatePosition();
    }

    /**
     * When nothing is shown, show builds the view with the new geometry and style. When it is
     * already shown, only the geometry changes and nativeStyle is ignored.
     */
    public void updatePositionAndShow(String nativeStyle, int posX, int posY, int adWidth, int adHeight) {
        Log.d(TAG, String.format("Update position and show: %s %s, %s, %s x %s", nativeStyle, posX, posY, adWidth, adHeight));
        this.posX = posX;
        this.posY = posY;
        this.width = adWidth;
        this.height = adHeight;
        if(!isShowing()) {
            this.show(nativeStyle);
        } else {
            updatePosition();
        }
    }

    /**
     * Reuses the container's LayoutParams, which updateAdView set as FrameLayout.LayoutParams, and
     * changes only size and margins without re-inflating.
     */
    private void updatePosition() {
        if (adContainer == null) {
            Log.e(TAG, "Cannot update position: Ad container is null");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
                params.width = getWidth();
                params.height = getHeight();
                params.leftMargin = getLeft();
                params.topMargin = getTop();
                params.gravity = Gravity.NO_GRAVITY;
                adContainer.setLayoutParams(params);

                Log.d(TAG, String.format("Updated position - Left: %d, Top: %d, Width: %d, Height: %d - %s",
                        params.leftMargin, params.topMargin, params.width, params.height, layout));
                if (callback != null) {
                    callback.onViewUpdated();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update position: " + e.getMessage());
            }
        });
    }

    @Override
    protected Boolean isSetBlurBackground() {
        return true;
    }

    @Override
    public String getLayout() {
        return this.layout;
    }

    /**
     * Stops the timer, and a refresh already in flight is then dropped by loadAd's check.
     */
    @Override
    public void pauseRefresh() {
        stopRefreshTimer();
    }

    @Override
    public void resumeRefresh(String adUnitId, AdRequest adRequest) {
        startRefreshTimer(adUnitId, adRequest);
    }
}
