// Stand-in for the Google Mobile Ads SDK: no ad server; ads are queued with AdLoader.queueAd.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
