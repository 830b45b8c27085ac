// Stand-in for the AppLovin MAX SDK: no ad server; ads are queued with MaxNativeAdLoader.queueAd.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
