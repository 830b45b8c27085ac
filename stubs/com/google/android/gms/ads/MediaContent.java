// Stand-in for the Google Mobile Ads SDK: no ad server; ads are queued with AdLoader.queueAd.
package com.google.android.gms.ads;

public class MediaContent {
    private final boolean hasVideoContent;

    public MediaContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }
}
