/*
 * Shows two native ads, loaded from two ad unit ids, in a container laid over the activity
 * content, and steps between them as the collapse button is tapped. loadAds starts both loads at
 * once. Each loader callback stores its ad and sets that slot's loaded flag, and the client is
 * told only when both slots have succeeded. show and every state change go through updateAdView,
 * which picks an ad from displayState, inflates the config layout and binds it on the UI thread.
 * The loading and loaded flags, displayState, adContainer and currentAdView are shared by all
 * paths, and loadAds must finish before show can draw anything.
 */
package com.google.unity.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

public class NativeMultiIdBanner extends BaseNativeAd implements IMultiIdBanner {
    static final String TAG = "NativeBanner2-Unity";

    private NativeMultiIdBannerConfig config;

    private FrameLayout adContainer;
    private View currentAdView;
    /**
     * Computed once in the constructor and given to both loaders as the AdChoices placement, so it
     * does not follow later changes.
     */
    private final int adInfoPos;

    private NativeAd firstNativeAd;
    private NativeAd secondNativeAd;

    private int customHeight = -1;

    private String collapsedStyle = "";

    private String firstAdUnitId = "";
    private String secondAdUnitId = "";

    /**
     * Per-slot guards against overlapping requests. They are cleared in the success or failure
     * callback, and while either one is set, show and refreshAds refuse to act.
     */
    private boolean isLoading1 = false;
    private boolean isLoading2 = false;

    /**
     * Set on success and cleared on that slot's failure and in destroy. A failed refresh clears
     * the flag but keeps the old ad object, so updateAdView stops choosing that slot.
     */
    private boolean isFirstAdLoaded = false;
    private boolean isSecondAdLoaded = false;

    /**
     * 0 shows the first ad expanded, 1 the second ad expanded and 2 the collapsed banner.
     * isExpanded is true for every value except 2.
     */
    private int displayState = 0;

    /**
     * When true, in state 0 a layout that has iv_dow_2 routes taps through that extra button
     * instead of iv_dow.
     */
    private boolean canUseFakeCollapseButton = false;

    public NativeMultiIdBanner(Activity activity, UnityNativeAdCallback callback, NativeMultiIdBannerConfig config) {
        super(activity, callback);
        this.config = config;
        adInfoPos = getAdchoicesPosition(config.getAdChoicePosition(), orientation);
    }

    /**
     * Both requests run concurrently. If either one fails on this initial load, onNativeAdLoaded
     * is never reported for this round.
     */
    public void loadAds(String firstAdUnitId, String secondAdUnitId, AdRequest adRequest) {
        this.firstAdUnitId = firstAdUnitId;
        this.secondAdUnitId = secondAdUnitId;

        loadFirstAd(adRequest, false);
        loadSecondAd(adRequest, false);
    }

    private void loadFirstAd(AdRequest adRequest, boolean isRefresh) {
        // A second request for the same slot while one is outstanding is dropped with only a log,
        // and refreshAds depends on this too.
        if (isLoading1) {
            Log.e(TAG, "First ad is currently loading");
            return;
        }
        isLoading1 = true;
        
        new AdLoader.Builder(activity, firstAdUnitId)
            .forNativeAd(nativeAd -> {
                this.isLoading1 = false;
                // The previous ad is destroyed before its reference is replaced. The view bound to
                // it is rebuilt below only when the banner is visible.
                if (this.firstNativeAd != null) this.firstNativeAd.destroy();
                this.firstNativeAd = nativeAd;
                this.isFirstAdLoaded = true;
                
                // Only call onNativeAdLoaded for initial load
                if (!isRefresh) {
                    // onNativeAdLoaded checks both flags, so only whichever of the two callbacks
                    // arrives second actually notifies the client.
                    onNativeAdLoaded();
                }
                
                // Paid events from either ad go to the same callback, with precision type, value
                // in micros and currency code.
                this.firstNativeAd.setOnPaidEventListener(adValue -> {
                    if (this.callback != null) {
                        this.callback.onPaidEvent(
                            adValue.getPrecisionType(), 
                            adValue.getValueMicros(), 
                            adValue.getCurrencyCode()
                        );
                    }
                });
                
                // If this is a refresh and the banner is visible, update the view
                if (isRefresh && isVisible()) {
                    // The redraw uses the current displayState, so if the state moved while
                    // loading, it may show a different slot than the one just refreshed.
                    updateAdView();
                    if (callback != null) {
                        callback.onRefresh(firstAdUnitId);
                    }
                }
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    NativeMultiIdBanner.this.isLoading1 = false;
                    NativeMultiIdBanner.this.isFirstAdLoaded = false;
                    NativeMultiIdBanner.this.onNativeLoadFailed(loadAdError, isRefresh);
                    Log.d(TAG, "Failed to load first ad " + loadAdError.getMessage());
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
                    // A click on the first ad advances displayState in the same way as the
                    // collapse button.
                    handleCloseButtonClick();
                }
                
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Ad loaded successfully.");
                }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder()
            .setAdChoicesPlacement(adInfoPos).build())
            .build()
            .loadAd(adRequest);
    }

    private void loadSecondAd(AdRequest adRequest, boolean isRefresh) {
        if (isLoading2) {
            Log.e(TAG, "Second ad is currently loading");
            return;
        }
        isLoading2 = true;
        
        // Unlike the first loader, this one only handles load failures. Open, close, impression
        // and click events of the second ad are not forwarded, and a click on it does not change
        // displayState.
        new AdLoader.Builder(activity, secondAdUnitId)
            .forNativeAd(nativeAd -> {
                this.isLoading2 = false;
                if (this.secondNativeAd != null) this.secondNativeAd.destroy();
                this.secondNativeAd = nativeAd;
                this.isSecondAdLoaded = true;
                
                // Only call onNativeAdLoaded for initial load
                if (!isRefresh) {
                    onNativeAdLoaded();
                }
                
                this.secondNativeAd.setOnPaidEventListener(adValue -> {
                    if (this.callback != null) {
                        this.callback.onPaidEvent(
                            adValue.getPrecisionType(), 
                            adValue.getValueMicros(), 
                            adValue.getCurrencyCode()
                        );
                    }
                });
                
                // If this is a refresh and the banner is visible, update the view
                if (isRefresh && isVisible()) {
                    updateAdView();
                    if (callback != null) {
                        callback.onRefresh(secondAdUnitId);
                    }
                }
            })
            .withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    NativeMultiIdBanner.this.isLoading2 = false;
                    NativeMultiIdBanner.this.isSecondAdLoaded = false;
                    NativeMultiIdBanner.this.onNativeLoadFailed(loadAdError, isRefresh);
                    Log.d(TAG, "Failed to load second ad " + loadAdError.getMessage());
                }
            })
            .withNativeAdOptions(new NativeAdOptions.Builder()
            .setAdChoicesPlacement(adInfoPos).build())
            .build()
            .loadAd(adRequest);
    }

    @Override
    public void show() {
        // This also blocks while a refresh of either slot is in flight.
        if (isLoading1 || isLoading2) {
            Log.e(TAG, "Cannot show ad: Ads are currently loading");
            return;
        }
        
        if (!isFirstAdLoaded && !isSecondAdLoaded) {
            if (callback != null) {
                callback.onAdFailedToShow();
            }
            Log.e(TAG, "No ads available. Make sure to load the ads before showing.");
            return;
        }
        
        // Showing always restarts from the first ad expanded, whatever state was last used.
        displayState = 0;
        updateAdView();
    }

    private void updateAdView() {
        // All view work is posted to the UI thread, so loader callbacks and callers on any thread
        // can trigger a redraw.
        activity.runOnUiThread(() -> {
            try {
                // The container is created on the first draw and set back to null by hide and
                // destroy. Its existence is what isVisible reports, so any redraw after hide shows
                // the banner again.
                if (adContainer == null) {
                    // Container is placed on top of the activity content
                    adContainer = new FrameLayout(activity);
                    ViewGroup rootView = activity.findViewById(android.R.id.content);
                    rootView.addView(adContainer);
                    // The raised Z draws the container above sibling views in the content root.
                    adContainer.setZ(100f);
                }
                
                // Removing the old view first keeps at most one ad view in the container.
                if (currentAdView != null) {
                    adContainer.removeView(currentAdView);
                }

                boolean isExpanded = isExpanded();
                boolean isPortrait = isPortrait();

                NativeAd nativeAd = null;
                // For example, in state 0 with the first slot failed, the final else picks the
                // second ad. In state 2 the multiple-expanded setting decides which slot is
                // preferred.
                if (displayState == 0 && isFirstAdLoaded) {
                    nativeAd = firstNativeAd;
                } else if (displayState == 1 && isSecondAdLoaded) {
                    nativeAd = secondNativeAd;
                } else if (displayState == 2) {
                    if (config.isUseMultipleExpanded()) {
                        nativeAd = isFirstAdLoaded ? firstNativeAd : secondNativeAd;
                    } else {
                        nativeAd = isSecondAdLoaded ? secondNativeAd : firstNativeAd;
                    }
                } else {
                    nativeAd = isFirstAdLoaded ? firstNativeAd : secondNativeAd;
                }

                Log.d(TAG, "Layout: " + displayState + "-" + isExpanded + "-" + isPortrait);

                // Layout, size and gravity come from config keyed only by expanded and portrait,
                // so states 0 and 1 share the same layout.
                int layoutId = config.getLayoutId(isExpanded, isPortrait);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        config.getWidth(isExpanded, isPortrait, activity),
                        config.getHeight(isExpanded, isPortrait, activity)
                );
                params.gravity = config.getGravity(isExpanded, isPortrait);
                adContainer.setLayoutParams(params);

                currentAdView = activity.getLayoutInflater().inflate(layoutId, null);
                // The layout root must be a NativeAdView. Otherwise the cast throws and the catch
                // reports onAdFailedToShow, leaving the container empty.
                NativeAdView nativeAdView = (NativeAdView) currentAdView;

                bindCollapseButton(nativeAdView);
                bindAdView(nativeAd, nativeAdView);

                adContainer.addView(currentAdView);

                if (callback != null) {
                    callback.onViewUpdated();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to render ad: " + e.getMessage());
                if (callback != null) {
                    callback.onAdFailedToShow();
                }
            }
        });
    }


    /**
     * In state 0, when enabled and present, the extra button takes taps and iv_dow is made inert.
     * Otherwise the extra button is hidden, and iv_dow either hides the banner or advances the
     * state, depending on config.
     */
    protected void bindCollapseButton(NativeAdView nativeAdView) {
        View collapseButton = nativeAdView.findViewById(R.id.iv_dow);
        View collapseButtonFake = nativeAdView.findViewById(R.id.iv_dow_2);

        if (collapseButtonFake != null && canUseFakeCollapseButton() && displayState == 0) {
            Log.d(TAG, "Use f button");
            if (collapseButton != null) {
                collapseButton.setClickable(false);
                collapseButton.setFocusable(false);
            }
            collapseButtonFake.setVisibility(View.VISIBLE);
            collapseButtonFake.setOnClickListener(view -> handleCloseButtonClick());
            return;
        }

        if (collapseButtonFake != null) collapseButtonFake.setVisibility(View.GONE);
        if (collapseButton != null) {
            collapseButton.setClickable(true);
            collapseButton.setFocusable(true);
            collapseButton.setVisibility(View.VISIBLE);
            collapseButton.setOnClickListener(view -> {
                if(config.isCollapseButtonHideBanner()){
                    hide();
                } else {
                    handleCloseButtonClick();
                }
            });

            // The value is in seconds, so 3 gives a 3000 ms delay before the click handler set
            // above can fire. Zero or a negative value leaves the button clickable at once.
            int timeToEnableCollapse = config.getTimeToEnableCollapse();
            if (timeToEnableCollapse > 0) {
                collapseButton.setClickable(false);
                collapseButton.postDelayed(() -> {
                    collapseButton.setClickable(true);
                    Log.d(TAG, "Collapse button enabled");
                }, timeToEnableCollapse * 1000L);
            }
        }
    }

    /**
     * With multiple expanded enabled and the second ad loaded, taps go 0, 1, 2, then hide.
     * Otherwise they go 0, 2, then hide. State 1 always moves to 2.
     */
    private void handleCloseButtonClick() {
        if (displayState == 0) {
            if (config.isUseMultipleExpanded() && isSecondAdLoaded) {
                displayState = 1;
                updateAdView();
            } else {
                displayState = 2;
                updateAdView();
            }
        } else if (displayState == 1) {
            displayState = 2;
            updateAdView();
        } else {
            hide();
        }
    }

    @Override
    protected void bindBackground(NativeAd nativeAd, NativeAdView currView) {
        ImageView backgroundView = currView.findViewById(R.id.background);
        View clickArea = currView.findViewById(R.id.click_area);

        if (clickArea != null) {
            clickArea.setClickable(true);
            currView.setBodyView(clickArea);
        }

        if (backgroundView != null) {
            if (clickArea == null) {
                currView.setBodyView(backgroundView);
            }

            TextView adBodyTextView = currView.findViewById(R.id.ad_body);
            if (adBodyTextView != null) {
                // The body text is made non-clickable, so that taps land on the view registered as
                // the body.
                adBodyTextView.setClickable(false);
            }

            boolean isPortrait = isPortrait();
            boolean isExpanded = isExpanded();

            if (isExpanded && isPortrait) {
                try {
                    // Loads the first image as a bitmap and blurs it into the background at radius
                    // 10 with sampling 4. An ad without images throws at get(0), which the outer
                    // catch logs.
                    Glide.with(activity).asBitmap().load(nativeAd.getImages().get(0).getUri()).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            try {
                                Blurry.with(activity).radius(10).sampling(4).from(resource).into(backgroundView);
                            } catch (Exception e) {
                                Log.e(TAG, "Set background callback error " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception error) {
                    Log.e(TAG, "Setup background plugin error " + error.getMessage());
                }
            }
        }
    }

    @Override
    protected Boolean isSetBlurBackground() {
        return true;
    }

    /**
     * Portrait and expanded gives the expanded layout. Otherwise "center" and "compact" map to
     * their layouts, and any other style, including the empty default, gives the full layout.
     */
    private int getCollapseLayout(boolean isPortrait) {
        if(isPortrait && isExpanded()) {
            return R.layout.admob_banner_layout_expanded;
        }

        if (collapsedStyle.equals("center")) return R.layout.collapsed_banner_layout_center;
        if (collapsedStyle.equals("compact")) return R.layout.collapsed_banner_layout_compact;

        return R.layout.collapsed_banner_layout_full;
    }

    @Override
    public int getHeight() {
        if(adContainer == null) return  0;
        return config.getHeight(displayState != 2, orientation == Configuration.ORIENTATION_PORTRAIT, activity);
    }

    @Override
    public void useFakeCollapseButton(boolean value) {
        canUseFakeCollapseButton = value;
    }

    @Override
    public boolean canUseFakeCollapseButton() {
        return canUseFakeCollapseButton;
    }

    @Override
    public boolean isVisible() {
        // Because hide and destroy clear the container inside a posted runnable, this can still
        // return true right after either call returns.
        return adContainer != null;
    }

    /**
     * Only the slot the current state displays is reloaded. State 2 follows the same preference as
     * the ad selection in updateAdView. Results redraw only if the banner is still visible, and
     * failures go to onRefreshFailed.
     */
    public void refreshAds(AdRequest adRequest) {
        Log.d(TAG, "Refreshing ads - Current state: " + displayState);
        
        if (!isVisible()) {
            Log.e(TAG, "Cannot refresh ads: Ads are not showing");
            return;
        }
    
        if (isLoading1 || isLoading2) {
            Log.e(TAG, "Cannot refresh ads: Ads are currently loading");
            return;
        }
    
        // Refresh based on current display state
        switch (displayState) {
            case 0: // First ad is showing
                Log.d(TAG, "Refreshing first ad");
                loadFirstAd(adRequest, true); // Pass isRefresh = true
                break;
                
            case 1: // Second ad is showing
                Log.d(TAG, "Refreshing second ad");
                loadSecondAd(adRequest, true); // Pass isRefresh = true
                break;
                
            case 2: // Collapsed state
                Log.d(TAG, "Refreshing first ad in collapsed state");
                if (config.isUseMultipleExpanded()) {
                    loadFirstAd(adRequest, true); // Pass isRefresh = true
                } else {
                    loadSecondAd(adRequest, true); // Pass isRefresh = true
                }
                break;
                
            default:
                Log.e(TAG, "Invalid display state: " + displayState);
                break;
        }
    }

    public void setShowCloseButton(final boolean visible) {
        // The check runs on the caller's thread before posting. It does nothing while collapsed or
        // before the first draw.
        if (displayState == 2 || currentAdView == null) return;

        activity.runOnUiThread(() -> {
            try {
                View closeButton = currentAdView.findViewById(R.id.iv_dow);
                if (closeButton != null) {
                    // INVISIBLE keeps the button's layout space, so the ad view does not shift.
                    closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Set close button state error: " + e.getMessage());
            }
        });
    }

    public boolean getShowCloseButton() {
        // Reports false when no view is drawn or the layout has no iv_dow.
        if(currentAdView == null) return false;
        View closeBtn = currentAdView.findViewById(R.id.iv_dow);
        if(closeBtn == null) return false;
        return closeBtn.getVisibility() == View.VISIBLE;
    }

    @Override
    public String getFirstAdUnitId() {
        return firstAdUnitId;
    }

    @Override
    public String getSecondAdUnitId() {
        return secondAdUnitId;
    }

    @Override
    public int getDisplayState() {
        return displayState;
    }

    @Override
    public boolean isFirstAdLoaded() {
        return isFirstAdLoaded;
    }

    @Override
    public boolean isSecondAdLoaded() {
        return isSecondAdLoaded;
    }

    /**
     * The ads are released at once, but the container is removed later on the UI thread.
     * displayState and the loading flags keep their values, so a load already in flight can still
     * store a new ad afterwards.
     */
    @Override
    public void destroy() {
        // Clean up first ad
        if (firstNativeAd != null) {
            firstNativeAd.destroy();
            firstNativeAd = null;
        }
        
        // Clean up second ad
        if (secondNativeAd != null) {
            secondNativeAd.destroy();
            secondNativeAd = null;
        }
        
        // Remove ad container if it exists
        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;
            });
        }
        
        // Reset state
        isFirstAdLoaded = false;
        isSecondAdLoaded = false;
        
        if (callback != null) {
            callback.onAdDestroyed();
        }
    }

    @Override
    public void hide() {
        if (adContainer != null) {
            activity.runOnUiThread(() -> {
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                rootView.removeView(adContainer);
                adContainer = null;
                if (callback != null) {
                    callback.onViewUpdated();
                }
            });
        }

        if (callback != null) {
            callback.onAdClosed();
        }
    }

    @Override
    public boolean isExpanded() {
        return displayState != 2;
    }

    @Override
    public boolean isPortrait() {
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean isCloseButtonVisible() {
        if(currentAdView == null) return false;
        View closeBtn = currentAdView.findViewById(R.id.iv_dow);
        if(closeBtn == null) return false;
        return closeBtn.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setCloseButtonVisible(final boolean visible) {
        if(currentAdView == null) return;
        activity.runOnUiThread(() -> {
            try {
                View closeButton = currentAdView.findViewById(R.id.iv_dow);
                // A layout without iv_dow fails here, and the catch logs the stack trace instead
                // of crashing.
                closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "set close button state error:\n" + Arrays.toString(e.getStackTrace()));
            }
        });
    }

    @Override
    public void setExpand(boolean expand) {
        if (expand) {
            if (isFirstAdLoaded) {
                displayState = 0;
                updateAdView();
            }
        } else {
            displayState = 2;
            updateAdView();
        }
    }

    private void onNativeAdLoaded() {
        // Only fires once both slots are loaded. Refresh callbacks never call this method.
        if (!isFirstAdLoaded || !isSecondAdLoaded || callback == null) return;
        callback.onNativeAdLoaded();
    }

    /**
     * Failures are routed to onRefreshFailed for refreshes and to onNativeAdFailedToLoad for
     * initial loads.
     */
    private void onNativeLoadFailed(LoadAdError loadAdError, boolean isRefresh) {
        if (callback == null) return;
        if(isRefresh){
            callback.onRefreshFailed(loadAdError);
        } else {
            callback.onNativeAdFailedToLoad(loadAdError);
        }
    }

    @Override
    public void useMultipleExpanded(boolean useMultipleExpanded) {
        // The shared config is changed, so the new setting takes effect at the next tap, redraw or
        // refresh.
        config.setUseMultipleExpanded(useMultipleExpanded);
    }

    private int getAdchoicesPosition(int pos, int orientation) {
        // Positions 0 through 4 pass through unchanged. Any other value, such as -1 or 7, falls
        // back to 0.
        if (pos >= 0 && pos <= 4) {
            return pos;
        }
        return 0;
    }
}
