// Stand-in for the AppLovin MAX SDK: no ad server; ads are queued with MaxNativeAdLoader.queueAd.
package com.applovin.mediation;

/**
 * A constructible class here, unlike the AppLovin SDK, where MaxAd is an interface.
 */
public class MaxAd {
    private final String title;
    private final String body;
    private final String callToAction;
    private final double revenue;
    private final String networkName;
    private boolean destroyed;

    public MaxAd(String title, String body, String callToAction, double revenue, String networkName) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.revenue = revenue;
        this.networkName = networkName;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
