/*
 * Shows a Google Mobile Ads native ad as a banner over the activity's content view and switches it
 * between an expanded and a collapsed layout. Loading goes through an AdLoader whose callbacks
 * store the ad and forward events to the Unity callback. Each show, expand change or refresh
 * re-inflates the layout chosen by BannerOption for the current expansion and orientation, then
 * binds the ad into it. The container's presence in the content view is the shared "showing"
 * state. Hiding removes the container and keeps the ad for another show, while the close-and-hide
 * path also destroys the ad.
 */
package com.google.unity.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeBannerAd extends BaseNativeAd implements INativeBanner {
    static final String TAG = "Unity-NativeBannerAd";

    /**
     * Set when a request starts and cleared in both the loaded and failed callbacks; while set,
     * show and any further load are refused.
     */
    private boolean isLoading = false;
    private NativeAd nativeAd;
    /**
     * Written only by the public loadAd, so a refresh with another unit id leaves this unchanged.
     */
    private String adUnitId = "";
    /**
     * Created lazily by updateAdView and set back to null on the UI thread by every removal path;
     * isShow and isVisible both just test it for null.
     */
    private FrameLayout adContainer;
    /**
     * The most recently inflated layout; it stays set after the container is removed, so
     * close-button calls still reach the old view.
     */
    private View currentAdView;
    /**
     * Starts from option.isCollapsible(), so a collapsible banner opens in its expanded layout.
     */
    private boolean isExpanded = false;
    /**
     * Guards the slide-out animation so repeated close taps during its 300 ms start only one
     * removal.
     */
    private boolean isHiding = false;
    /**
     * One-shot flag: the next render consumes it and may play the slide-in animation.
     */
    private boolean _allowUpdateCount;
    private final BannerOption option;

    public NativeBannerAd(Activity activity, UnityNativeAdCallback callback, BannerOption option) {
        super(activity, callback);
        this.option = option;
        this.isExpanded = option.isCollapsible();
    }

    /**
     * Always runs on the UI thread, so every call rebuilds the view from the current isExpanded
     * and orientation instead of restyling the existing one.
     */
    private void updateAdView() {
        activity.runOnUiThread(() -> {
            try {
                if (activity.isFinishing()) return;

                if (nativeAd == null) {
                    Log.e(TAG, "nativeAd is null, skip updateAdView");
                    return;
                }

                // The container is added once to android.R.id.content and raised with Z 100 so it
                // draws above the Unity player view.
                if (adContainer == null) {
                    adContainer = new FrameLayout(activity);
                    ViewGroup rootView = activity.findViewById(android.R.id.content);
                    rootView.addView(adContainer);
                    adContainer.setZ(100);
                    adContainer.bringToFront();
                }

                // Width, height and gravity are recomputed on each render because the expanded and
                // collapsed layouts can differ in size and anchor.
                boolean isPortrait = isPortrait();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        option.getWidth(isExpanded, isPortrait, activity),
                        option.getHeight(isExpanded, isPortrait, activity)
                );
                params.gravity = option.getGravity(isExpanded, isPortrait);
                adContainer.setLayoutParams(params);

                // The old view is removed only if it is still in this container; after a hide the
                // container is new and the old view is not in it.
                if (currentAdView != null && currentAdView.getParent() == adContainer) {
                    adContainer.removeView(currentAdView);
                }

                int layoutId = option.getLayoutId(isExpanded, isPortrait);
                // Inflating with a null parent means the layout's own root size is replaced by the
                // container's params; the root must be a NativeAdView, otherwise the cast throws
                // and is reported as onAdFailedToShow.
                currentAdView = activity.getLayoutInflater().inflate(layoutId, null);

                bindAdView(nativeAd, (NativeAdView) currentAdView);
                bindCloseButton((NativeAdView) currentAdView);
                // Both branches add the view; the flag only decides whether the slide-in animation
                // may run, and it is cleared so later re-renders appear without it.
                if (_allowUpdateCount) {
                    _allowUpdateCount = false;
                    adContainer.addView(currentAdView);
                    if (option.useAnimationCollapsible()) {
                        animateShow((NativeAdView) currentAdView);
                    }
                } else {
                    adContainer.addView(currentAdView);
                }

                if (callback != null) {
                    Log.d(TAG, "Update view: change");
                    callback.onViewUpdated();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to render ad: " + e.getMessage(), e);
                if (callback != null) {
                    callback.onAdFailedToShow();
                }
            }
        });
    }


    /**
     * Starts the view shifted down by the container's height, e.g. 150 px, and slides it up to 0
     * over 300 ms.
     */
    private void animateShow(View adView) {
        adView.setTranslationY(adContainer.getHeight());
        adView.animate()
                .translationY(0)
                .setDuration(300)
                .start();
    }

    /**
     * Close taps choose between three outcomes: animated close-and-destroy, plain hide, or
     * switching to the collapsed layout.
     */
    private void bindCloseButton(NativeAdView nativeAdView) {
        View closeButton = nativeAdView.findViewById(R.id.iv_dow);
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> {
                if (callback != null) {
                    callback.onAdButtonCloseClick();
                }
                if (option.isCollapseButtonHideBanner()) {
                    if (option.useAnimationCollapsible()) {
                        buttonCloseHideAd();
                    } else {
                        hide();
                    }
                } else {
                    setExpanded(false);
                }
            });
        }
    }


    @Override
    public void allowUpdateCount(boolean allow) {
        // Set on the UI thread so the write is ordered with render runnables posted after it.
        activity.runOnUiThread(() -> _allowUpdateCount = allow);
    }

    @Override
    public void updateButtonCloseState(boolean isActive) {
        activity.runOnUiThread(() -> {
            try {
                // If no view has been inflated yet, this lookup throws and the exception is only
                // logged.
                View closeButton = currentAdView.findViewById(R.id.iv_dow);
                if (closeButton != null) {
                    closeButton.setClickable(isActive);
                }
            } catch (Exception e) {
                Log.e(TAG, "updateButtonCloseState error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * The new expansion state takes effect only if show gets past its loading and null checks.
     */
    public void show(boolean isExpand) {
        this.isExpanded = isExpand;
        show();
    }

    @Override
    public void show() {
        // A load in progress blocks showing, including a refresh, even while an earlier ad is
        // still stored.
        if (isLoading) {
            Log.e(TAG, "Cannot show ad: Ad is currently loading");
            return;
        }
        if (nativeAd == null) {
            if (callback != null) {
                callback.onAdFailedToShow();
            }
            Log.e(TAG, "NativeAd is null. Load the ad before showing.");
            return;
        }
        updateAdView();
    }

    @Override
    public void setExpanded(boolean isExpand) {
        try {
            Log.d(TAG, "Set expanded: " + isExpand);
            this.isExpanded = isExpand;
            updateAdView();
        } catch (Exception e) {
            Log.e(TAG, "change expand state error " + e.getMessage());
        }
    }

    @Override
    public boolean getExpanded() {
        return isExpanded;
    }

    /**
     * Only a banner that is currently on screen may refresh; the new ad replaces the old one in
     * place.
     */
    public void refreshAd(String adUnitId, AdRequest adRequest) {
        Log.d(TAG, "refresh ad" + adUnitId);
        if (!isShow()) {
            Log.e(TAG, "Cannot refresh ad: Ad is not showing");
            return;
        }

        Log.d(TAG, "Refreshing ad with adUnitId: " + adUnitId);
        loadAd(adUnitId, adRequest, true);
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        this.adUnitId = adUnitId;
        loadAd(adUnitId, adRequest, false);
    }

    /**
     * Private worker for first loads and refreshes; isRefresh chooses which callbacks fire and
     * whether to re-render.
     */
    private void loadAd(String adUnitId, AdRequest adRequest, boolean isRefresh) {
        if (isLoading) {
            Log.e(TAG, "Ad is currently loading");
            return;
        }

        Log.d(TAG, "loadAd - isRefresh:" + isRefresh + ", isExpanded: " + isExpanded);
        isLoading = true;

        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                .forNativeAd(ad -> {
                    Log.d(TAG, "adLoaded - isExpanded: " + isExpanded);
                    isLoading = false;
                    // The ad this one replaces is released.
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = ad;
                    // onNativeAdLoaded fires only for a first load; a refresh reports through
                    // onRefresh instead.
                    if (!isRefresh && callback != null) {
                        callback.onNativeAdLoaded();
                    }

                    // The paid listener is attached to each new ad, since the previous ad and its
                    // listener were just destroyed.
                    nativeAd.setOnPaidEventListener(adValue -> {
                        if (callback != null) {
                            callback.onPaidEvent(adValue.getPrecisionType(), adValue.getValueMicros(), adValue.getCurrencyCode());
                        }
                        Log.d(TAG, "Paid event triggered: " + adValue.getValueMicros() + " micros in " + adValue.getCurrencyCode());
                    });

                    // The re-render is skipped if the banner was hidden while the refresh was in
                    // flight; the ad is still stored for a later show.
                    if (isRefresh && isShow()) {
                        updateAdView();
                        if (callback != null) {
                            callback.onRefresh(adUnitId);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isLoading = false;
                        if (callback != null) {
                            // The failure goes to onRefreshFailed or onNativeAdFailedToLoad
                            // depending on which path started the request.
                            if (isRefresh) {
                                callback.onRefreshFailed(loadAdError);
                            } else {
                                callback.onNativeAdFailedToLoad(loadAdError);
                            }
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        if (callback != null) {
                            callback.onAdOpened();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (callback != null) {
                            callback.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        if (callback != null) {
                            callback.onAdImpression();
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        if (callback != null) {
                            callback.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "Ad loaded successfully.");
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestCustomMuteThisAd(true)
                        .setAdChoicesPlacement(option.getAdInfoPos())
                        .build())
                .build();

        adLoader.loadAd(adRequest);
    }

    @Override
    public void destroy() {
        isLoading = false;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;
            });
        }

        if (callback != null) {
            callback.onAdDestroyed();
        }
    }

    @Override
    public boolean isVisible() {
        return adContainer != null;
    }

    @Override
    protected Boolean isSetBlurBackground() {
        // Reports the expanded state as the blur flag, so only the expanded layout asks for a
        // blurred background.
        return isExpanded;
    }

    /**
     * Unlike hide, this also destroys the ad, so a new loadAd is needed before the banner can show
     * again.
     */
    public void buttonCloseHideAd() {
        // With no container, nothing is animated: the ad is released and closed and destroyed are
        // reported at once.
        if (adContainer == null) {
            Log.w(TAG, "buttonCloseHideAd: adContainer already null, skip hide.");

            if (nativeAd != null) {
                try {
                    nativeAd.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "Error destroying nativeAd: " + e.getMessage());
                }
                nativeAd = null;
            }

            if (callback != null) {
                callback.onAdClosed();
                callback.onAdDestroyed();
            }
            return;
        }

        activity.runOnUiThread(() -> {
            if (isHiding) return;
            isHiding = true;

            // The whole container slides down by its own height, e.g. 150 px over 300 ms, before
            // it is removed.
            int translateY = adContainer.getHeight();

            adContainer.animate()
                    .translationY(translateY)
                    .setDuration(300)
                    .withEndAction(() -> {
                        isHiding = false;
                        try {
                            ViewGroup rootView = activity.findViewById(android.R.id.content);
                            // Removal is checked against the content view in case something else
                            // already detached the container.
                            if (adContainer.getParent() == rootView) {
                                rootView.removeView(adContainer);
                            }
                            adContainer = null;

                            if (nativeAd != null) {
                                nativeAd.destroy();
                                nativeAd = null;
                            }

                            if (callback != null) {
                                Log.d(TAG, "Ad hidden and destroyed (animation end)");
                                callback.onViewUpdated();
                                callback.onAdClosed();
                                callback.onAdDestroyed();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error removing adContainer: " + e.getMessage(), e);
                        }
                    })
                    .start();
        });
    }


    @Override
    public void hide() {
        // Only the container is dropped; nativeAd stays loaded, so a later show builds a new
        // container around the same ad.
        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;
                if (callback != null) {
                    Log.d(TAG, "Update view: hide");
                    callback.onViewUpdated();
                }
            });
        } else {
            Log.e(TAG, "Ad container is null. Nothing to hide.");
        }

        // onAdClosed fires immediately on the calling thread, even when there was no container,
        // and before the UI-thread removal runs.
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    public boolean isShow() {
        return adContainer != null;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Visibility maps to INVISIBLE rather than GONE, so a hidden close button still keeps its
     * space in the layout.
     */
    public void setShowCloseButton(boolean isShow) {
        setCloseButtonVisible(isShow);
    }

    public boolean getShowCloseButton() {
        return isCloseButtonVisible();
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        // Before the first render there is no view to change, so the request is dropped rather
        // than remembered for later layouts.
        if (currentAdView == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                View closeButton = currentAdView.findViewById(R.id.iv_dow);
                if (closeButton != null) {
                    closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Set close button state error: " + e.getMessage());
            }
        });
    }


    @Override
    public boolean isCloseButtonVisible() {
        // Reads the view on the calling thread, so a visibility change still queued on the UI
        // thread may not be reflected yet.
        if (currentAdView == null) {
            return false;
        }
        View closeButton = currentAdView.findViewById(R.id.iv_dow);
        if (closeButton == null) {
            return false;
        }
        return closeButton.getVisibility() == View.VISIBLE;
    }


    private void bindMediaView(NativeAd nativeAd, NativeAdView nativeAdView, MediaView mediaView, NativeAd.Image icon) {
        // Evaluates as (has video) or (has images); when either holds, the media view shows the
        // content itself.
        boolean useMediaView = nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent() || !nativeAd.getImages().isEmpty();
        nativeAdView.setMediaView(mediaView);
        // The backfill image is used only in the expanded layout and only when there is neither
        // video nor images but an icon exists.
        if (!useMediaView && icon != null) {
            if (isExpanded) {
                ImageView backfillView = nativeAdView.findViewById(R.id.backfill);
                if (backfillView != null) {
                    backfillView.setVisibility(View.VISIBLE);
                    bindIcon(backfillView, icon);
                }
            }
        }
    }
}
