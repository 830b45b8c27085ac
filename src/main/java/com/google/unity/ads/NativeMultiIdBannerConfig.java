/*
 * Extends BannerOption with the two-unit banner's own settings, so NativeMultiIdBanner still gets
 * layout, height and gravity from the inherited methods. The constructor's adChoicePosition is
 * stored as the parent's ad info position. useMultipleExpanded is the only setting that may change
 * after construction.
 */
package com.google.unity.ads;

/**
 * What the Unity side passes for a NativeMultiIdBanner: a BannerOption, plus whether the second
 * ad gets an expanded state of its own and how many seconds the collapse button waits.
 */
public class NativeMultiIdBannerConfig extends BannerOption {
    /**
     * Not final because setUseMultipleExpanded can change it. When it is true, the tests step
     * through states 0, 1 and 2; when false, they go from 0 straight to 2.
     */
    private boolean useMultipleExpanded;
    private final int timeToEnableCollapse;

    public NativeMultiIdBannerConfig(boolean collapsible, boolean animationCollapsible,
                                     boolean collapseButtonHideBanner, int adChoicePosition,
                                     int gravity, int expandedHeightDp, int collapsedHeightDp,
                                     String collapsedStyle, boolean useMultipleExpanded,
                                     int timeToEnableCollapse) {
        super(collapsible, animationCollapsible, collapseButtonHideBanner, adChoicePosition,
                gravity, expandedHeightDp, collapsedHeightDp, collapsedStyle);
        this.useMultipleExpanded = useMultipleExpanded;
        this.timeToEnableCollapse = timeToEnableCollapse;
    }

    /**
     * Returns the inherited ad info position, which holds the constructor's adChoicePosition.
     */
    public int getAdChoicePosition() {
        return getAdInfoPos();
    }

    public boolean isUseMultipleExpanded() {
        return useMultipleExpanded;
    }

    public void setUseMultipleExpanded(boolean useMultipleExpanded) {
        this.useMultipleExpanded = useMultipleExpanded;
    }

    /**
     * Seconds before the collapse button becomes clickable: 2 means clickable after 2000 ms, and 0
     * means at once.
     */
    public int getTimeToEnableCollapse() {
        return timeToEnableCollapse;
    }
}
