/*
 * Holds the banner settings the Unity side passes to NativeBannerAd and turns them into view
 * geometry. getLayoutId picks a layout resource from the expanded and orientation flags, and
 * getHeight converts that state's dp height to pixels. Width and gravity are the same in every
 * state. All values are fixed at construction, and the flag getters only report them.
 */
package com.google.unity.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * What the Unity side passes for a NativeBannerAd: the banner spans the screen's width, and its
 * height in dp and layout depend on the expanded state.
 */
public class BannerOption {
    /**
     * NativeBannerAdTest shows the close button collapsing the banner when
     * collapseButtonHideBanner is false and hiding it when true. With the animation flag also set,
     * the close ends in destroy.
     */
    private final boolean collapsible;
    private final boolean animationCollapsible;
    private final boolean collapseButtonHideBanner;
    /**
     * Read through getAdInfoPos and, in NativeMultiIdBannerConfig, through getAdChoicePosition.
     */
    private final int adInfoPos;
    private final int gravity;
    /**
     * Heights in dp; getHeight converts them to px. The tests use 250 and 60.
     */
    private final int expandedHeightDp;
    private final int collapsedHeightDp;
    /** The collapsed layout: "full", "center" or "compact". */
    private final String collapsedStyle;

    public BannerOption(boolean collapsible, boolean animationCollapsible,
                        boolean collapseButtonHideBanner, int adInfoPos, int gravity,
                        int expandedHeightDp, int collapsedHeightDp, String collapsedStyle) {
        this.collapsible = collapsible;
        this.animationCollapsible = animationCollapsible;
        this.collapseButtonHideBanner = collapseButtonHideBanner;
        this.adInfoPos = adInfoPos;
        this.gravity = gravity;
        this.expandedHeightDp = expandedHeightDp;
        this.collapsedHeightDp = collapsedHeightDp;
        this.collapsedStyle = collapsedStyle;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public boolean useAnimationCollapsible() {
        return animationCollapsible;
    }

    public boolean isCollapseButtonHideBanner() {
        return collapseButtonHideBanner;
    }

    public int getAdInfoPos() {
        return adInfoPos;
    }

    /** The expanded layout is used in portrait only; otherwise the collapsed style picks. */
    public int getLayoutId(boolean isExpanded, boolean isPortrait) {
        // An expanded banner in landscape still gets a collapsed layout. Any style other than
        // "center" or "compact", including null, gives the full layout, because equals is called
        // on the literal and so accepts null.
        if (isExpanded && isPortrait) {
            return R.layout.admob_banner_layout_expanded;
        }
        if ("center".equals(collapsedStyle)) return R.layout.collapsed_banner_layout_center;
        if ("compact".equals(collapsedStyle)) return R.layout.collapsed_banner_layout_compact;
        return R.layout.collapsed_banner_layout_full;
    }

    /**
     * MATCH_PARENT in every state, so the banner always spans its parent; the arguments are
     * ignored.
     */
    public int getWidth(boolean isExpanded, boolean isPortrait, Activity activity) {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /** The state's height in dp, in px at the activity's density. */
    public int getHeight(boolean isExpanded, boolean isPortrait, Activity activity) {
        int heightDp = isExpanded ? expandedHeightDp : collapsedHeightDp;
        // The cast truncates: 60 dp at density 1.5 gives 90 px, and at 1.33 it gives 79.8, which
        // becomes 79.
        return (int) (heightDp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The same gravity for every state; the flags are ignored.
     */
    public int getGravity(boolean isExpanded, boolean isPortrait) {
        return gravity;
    }
}
