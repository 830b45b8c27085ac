// Stand-in for the Google Mobile Ads SDK: no ad server; ads are queued with AdLoader.queueAd.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.ArrayList;
import java.util.List;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final Double starRating;
    private final String price;
    private final Image icon;
    private final List<Image> images = new ArrayList<>();
    private final MediaContent mediaContent;
    private final AdValue paidValue;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;

    public NativeAd(String headline, String body, String callToAction, Double starRating,
                    String price, Uri iconUri, List<Uri> imageUris, MediaContent mediaContent,
                    AdValue paidValue) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.starRating = starRating;
        this.price = price;
        this.icon = iconUri == null ? null : new Image(iconUri);
        if (imageUris != null) {
            for (Uri uri : imageUris) {
                images.add(new Image(uri));
            }
        }
        this.mediaContent = mediaContent;
        this.paidValue = paidValue;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getPrice() {
        return price;
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return images;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    /** Shown on a NativeAdView: the impression, then the paid value. */
    void recordImpression() {
        if (destroyed) {
            return;
        }
        adListener.onAdImpression();
        if (onPaidEventListener != null && paidValue != null) {
            onPaidEventListener.onPaidEvent(paidValue);
        }
    }

    /** A click opens the advertiser's page, which the user then leaves. */
    void recordClick() {
        if (destroyed) {
            return;
        }
        adListener.onAdClicked();
        adListener.onAdOpened();
        adListener.onAdClosed();
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Drawable getDrawable() {
            // Always null in this stub, unlike the real NativeAd.Image, which returns the image's
            // drawable; here only getUri carries the image.
            return null;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
