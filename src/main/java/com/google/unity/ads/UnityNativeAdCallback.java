/*
 * The events a Google-side native ad reports back to Unity. Every method returns void, so a proxy
 * that returns null can implement them all.
 */
package com.google.unity.ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * Implemented on the Unity side (through AndroidJavaProxy) and handed to each native ad.
 */
public interface UnityNativeAdCallback {
    void onNativeAdLoaded();

    void onNativeAdFailedToLoad(LoadAdError error);

    void onAdFailedToShow();

    void onViewUpdated();

    void onAdButtonCloseClick();

    /**
     * The arguments mirror the AdValue: AdValue(1, 1500, "USD") arrives as 1, 1500L, "USD".
     */
    void onPaidEvent(int precisionType, long valueMicros, String currencyCode);

    void onRefresh(String adUnitId);

    void onRefreshFailed(LoadAdError error);

    void onAdOpened();

    void onAdClosed();

    void onAdImpression();

    void onAdClicked();

    void onAdDestroyed();
}
