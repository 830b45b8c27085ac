// Stand-in for the Google Mobile Ads SDK: no ad server; ads are queued with AdLoader.queueAd.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdLoaded() {
    }
}
