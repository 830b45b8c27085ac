/*
 * Extends INativeAd with a single-unit banner's expanded state and close-button controls, plus the
 * update-count and close-state switches.
 */
package com.google.unity.ads;

public interface INativeBanner extends INativeAd {
    void allowUpdateCount(boolean allow);

    void updateButtonCloseState(boolean isActive);

    void setExpanded(boolean isExpand);

    boolean getExpanded();

    void setCloseButtonVisible(boolean visible);

    boolean isCloseButtonVisible();
}
