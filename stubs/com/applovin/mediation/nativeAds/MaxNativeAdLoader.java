// Stand-in for the AppLovin MAX SDK: no ad server; ads are queued with MaxNativeAdLoader.queueAd.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class MaxNativeAdLoader {
    private static final Map<String, Queue<MaxAd>> QUEUED = new HashMap<>();

    private final String adUnitId;
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    /** Queues an ad that the next loadAd for this unit delivers; the stand-in's own call. */
    public static synchronized void queueAd(String adUnitId, String title, String body,
                                            String callToAction, double revenue, String networkName) {
        QUEUED.computeIfAbsent(adUnitId, unit -> new ArrayDeque<>())
                .add(new MaxAd(title, body, callToAction, revenue, networkName));
    }

    private static synchronized MaxAd nextAd(String adUnitId) {
        Queue<MaxAd> queue = QUEUED.get(adUnitId);
        return queue == null ? null : queue.poll();
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /** Delivers without a template view: the caller renders its own layout. */
    public void loadAd() {
        // The ad is taken from the static queue on the caller's thread when loadAd is called; the
        // real loader requests one from the network. A unit with nothing queued fails with code
        // 204.
        MaxAd ad = nextAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nativeAdListener == null) {
                return;
            }
            if (ad == null) {
                nativeAdListener.onNativeAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            } else {
                nativeAdListener.onNativeAdLoaded(null, ad);
            }
        });
    }

    /** Fills the bound views and counts as the impression; a destroyed ad is not rendered. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        // Only the title, body and call-to-action text are bound here; the real render also fills
        // the icon and media views.
        if (ad.isDestroyed()) {
            return false;
        }
        bind(view, view.binder.titleTextViewId, ad.getTitle(), ad);
        bind(view, view.binder.bodyTextViewId, ad.getBody(), ad);
        bind(view, view.binder.callToActionButtonId, ad.getCallToAction(), ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
        return true;
    }

    private void bind(MaxNativeAdView view, int id, String text, MaxAd ad) {
        TextView textView = id == 0 ? null : view.findViewById(id);
        if (textView != null) {
            textView.setText(text);
            textView.setOnClickListener(clicked -> {
                // A released loader reports nothing, as with a pending load.
                if (nativeAdListener != null) {
                    nativeAdListener.onNativeAdClicked(ad);
                }
            });
        }
    }

    /** Releases the loader: a load that it still has pending is not delivered. */
    public void destroy() {
        nativeAdListener = null;
        revenueListener = null;
    }

    public void destroy(MaxAd ad) {
        if (ad != null) {
            ad.destroy();
        }
    }
}
