/*
 * Fills a Google Mobile Ads NativeAd into a NativeAdView by finding its child views by resource
 * id, and leaves show, hide, visibility, destroy and the blur choice to subclasses. bindAdView is
 * the entry point. It runs the headline, body, media, call-to-action, rating and price binders,
 * then the icon and the background, and only then calls setNativeAd. Each binder it calls skips a
 * view the layout lacks. The shared activity serves orientation checks, Glide image loads and
 * screen metrics.
 */
package com.google.unity.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import jp.wasabeef.blurry.Blurry;

public abstract class BaseNativeAd implements INativeAd {
    static final String TAG = "Unity-NativeAd";
    protected final Activity activity;
    protected final UnityNativeAdCallback callback;
    protected String adUnitId = "";
    protected FrameLayout adContainer;
    protected NativeAd nativeAd;
    /**
     * Read once in the constructor. isPortrait queries the orientation again on each call, so it
     * can differ from this field after a rotation.
     */
    protected final int orientation;

    public BaseNativeAd(@NonNull final Activity activity,
                        @Nullable UnityNativeAdCallback callback) {
        this.activity = activity;
        this.callback = callback;
        orientation = MobileNativeAds.getOrientation(activity);
    }

    protected boolean isPortrait() {
        return MobileNativeAds.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * Tries the ad's drawable first and then its URI, which Glide loads asynchronously. With
     * neither, or no image at all, the icon is hidden. The icon view must be non-null because it
     * is not checked here.
     */
    protected void bindIcon(ImageView icon, NativeAd.Image iconImage) {
        if (iconImage == null) {
            icon.setVisibility(View.GONE);
        } else if (iconImage.getDrawable() != null) {
            Log.d(TAG, "icon has drawable");
            icon.setImageDrawable(iconImage.getDrawable());
        } else if (iconImage.getUri() != null) {
            Log.d(TAG, "use icon image " + iconImage.getUri());
            Glide.with(activity).load(iconImage.getUri()).into(icon);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * bindBackground runs after bindBody, so a click_area or background view replaces the body
     * text as the registered body view. setNativeAd is called last, after every found asset view
     * has been registered.
     */
    protected void bindAdView(@NonNull final NativeAd nativeAd, @NonNull final NativeAdView adView) {
        bindHeadline(nativeAd, adView);
        bindBody(nativeAd, adView);
        bindMedia(nativeAd, adView);
        bindCallToAction(nativeAd, adView);
        bindRatingBar(nativeAd, adView);
        bindAdPrice(nativeAd, adView);

        final ImageView iconView = adView.findViewById(R.id.ad_app_icon);
        if (iconView != null) {
            bindIcon(iconView, nativeAd.getIcon());
            adView.setIconView(iconView);
            Log.d(TAG, "Bind icon" + iconView.getWidth() + "x" + iconView.getHeight());
        }

        bindBackground(nativeAd, adView);
        adView.setNativeAd(nativeAd);
    }

    /**
     * A missing star rating hides the bar instead of showing zero stars.
     */
    private void bindRatingBar(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final RatingBar ratingView = adView.findViewById(R.id.rating);

        if (ratingView == null) {
            return;
        }

        if (nativeAd.getStarRating() != null) {
            ratingView.setRating(nativeAd.getStarRating().floatValue());
        } else {
            ratingView.setVisibility(View.GONE);
        }
    }

    @Override
    public abstract void show();

    @Override
    public abstract boolean isVisible();

    @Override
    public abstract void hide();

    @Override
    public abstract void destroy();

    private void bindHeadline(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final TextView headlineView = adView.findViewById(R.id.ad_headline);
        if (headlineView != null) {
            headlineView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(headlineView);
        }
    }

    private void bindBody(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final TextView bodyView = adView.findViewById(R.id.ad_body);

        if (bodyView == null) {
            return;
        }

        if (nativeAd.getBody() == null) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);
        }
    }

    private void bindCallToAction(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final Button callToAction = adView.findViewById(R.id.ad_call_to_action);

        if (callToAction == null) {
            return;
        }

        // Visibility is set back to VISIBLE explicitly, so a button hidden earlier reappears when
        // the ad has call-to-action text.
        if (nativeAd.getCallToAction() != null) {
            callToAction.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(callToAction);
            callToAction.setVisibility(View.VISIBLE);
        } else {
            callToAction.setVisibility(View.GONE);
        }
    }

    /**
     * The click area, if present, always becomes the body view. The background view is found by
     * name at runtime in the app's package, and an id of 0 means no such id. It becomes the body
     * view only when there is no click area.
     */
    protected void bindBackground(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final View clickArea = adView.findViewById(R.id.click_area);
        if (clickArea != null) {
            clickArea.setClickable(true);
            adView.setBodyView(clickArea);
        }

        final int backgroundId = adView.getContext().getResources().getIdentifier(
                "background", "id", adView.getContext().getPackageName());
        if (backgroundId == 0) {
            return;
        }
        final View backgroundView = adView.findViewById(backgroundId);
        if (backgroundView == null) {
            return;
        }
        if (clickArea == null) {
            adView.setBodyView(backgroundView);
        }
        final TextView bodyView = adView.findViewById(R.id.ad_body);
        // Making the body text non-clickable keeps it from consuming taps on the area now
        // registered as the body.
        if (bodyView != null) {
            bodyView.setClickable(false);
        }
        // The blur uses the ad's first image. An empty image list throws here, and the outer catch
        // logs it. A background that is not an ImageView fails the cast inside the callback, and
        // the inner catch logs that.
        if (this.isSetBlurBackground()) {
            try {
                Glide.with(activity)
                        .asBitmap()
                        .load(nativeAd.getImages().get(0).getUri())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(
                                    @NonNull Bitmap resource,
                                    @Nullable Transition<? super Bitmap> transition) {
                                try {
                                    // The bitmap is downsampled by 4 before a blur of radius 10 is
                                    // applied, which keeps the blur cheap.
                                    Blurry.with(activity).radius(10).sampling(4)
                                            .from(resource).into((ImageView) backgroundView);
                                } catch (Exception exception) {
                                    Log.e(TAG, "Set background callback error " + exception.getMessage());
                                }

                            }
                        });

            } catch (Exception e) {
                Log.e(TAG, "Setup background plugin error " + e.getMessage());
            }
        }
    }

    protected abstract Boolean isSetBlurBackground();

    /**
     * When there is no price, the price view is left as the layout defines it rather than hidden.
     */
    protected void bindAdPrice(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        if (nativeAd.getPrice() != null) {
            final TextView priceView = adView.findViewById(R.id.price);
            if (priceView != null){
                priceView.setText(nativeAd.getPrice());
            }
        }
    }

    protected void bindMedia(final @NonNull NativeAd nativeAd, final @NonNull NativeAdView adView) {
        final MediaView mediaView = adView.findViewById(R.id.ad_media);
        // The media view is registered only when both the view and the media content exist.
        if (mediaView != null && nativeAd.getMediaContent() != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
            adView.setMediaView(mediaView);
        }
    }

    protected int getScreenWidthDp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        // Width in dp is pixels divided by density, truncated. For example, 1080 px at density
        // 2.75 gives 392.7, which becomes 392.
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }
}
