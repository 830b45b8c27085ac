// Stand-in for the Google Mobile Ads SDK: no ad server; ads are queued with AdLoader.queueAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class AdLoader {
    private static final Map<String, Queue<NativeAd>> QUEUED = new HashMap<>();

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** Queues an ad that the next loadAd for this unit delivers; the stand-in's own call. */
    public static synchronized void queueAd(String adUnitId, String headline, String body,
                                            String callToAction, Double starRating, String price,
                                            Uri iconUri, List<Uri> imageUris,
                                            MediaContent mediaContent, AdValue paidValue) {
        QUEUED.computeIfAbsent(adUnitId, unit -> new ArrayDeque<>()).add(new NativeAd(headline,
                body, callToAction, starRating, price, iconUri, imageUris, mediaContent, paidValue));
    }

    private static synchronized NativeAd nextAd(String adUnitId) {
        Queue<NativeAd> queue = QUEUED.get(adUnitId);
        return queue == null ? null : queue.poll();
    }

    public void loadAd(AdRequest adRequest) {
        // The ad is taken from the static queue when loadAd is called, not requested from the
        // network; an empty queue fails with code 3. Both listeners are called unchecked here, so
        // both must be set.
        NativeAd ad = nextAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad == null) {
                adListener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
                return;
            }
            ad.setAdListener(adListener);
            adListener.onAdLoaded();
            nativeAdListener.onNativeAdLoaded(ad);
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /**
         * The options are ignored here.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
