/*
 * Carries the immersive ad's settings from Unity unchanged. getLayoutId ignores the style it is
 * given, so "small" or any other name yields the one layout passed in.
 */
package com.google.unity.ads;

/**
 * What the Unity side passes for a NativeImmersiveAd: its layout resource, the auto-refresh
 * interval in seconds (0 or less: off) and the AdChoices corner.
 */
public class NativeImmersiveOptions {
    private final int layout;
    /**
     * In seconds. The tests use 30 and see the swapped ad after 31 seconds of idle time.
     */
    private final float refreshInterval;
    private final int adChoicePosition;

    public NativeImmersiveOptions(int layout) {
        // The one-argument form turns auto refresh off with interval 0 and uses AdChoices corner
        // 0.
        this(layout, 0, 0);
    }

    public NativeImmersiveOptions(int layout, float refreshInterval, int adChoicePosition) {
        this.layout = layout;
        this.refreshInterval = refreshInterval;
        this.adChoicePosition = adChoicePosition;
    }

    /** Every style is drawn with the one layout. */
    public int getLayoutId(String style) {
        return layout;
    }

    public float getRefreshInterval() {
        return refreshInterval;
    }

    public int getAdChoicePosition() {
        return adChoicePosition;
    }
}
