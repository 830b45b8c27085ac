/*
 * Contract for a banner built from two ad units shown in turn. As the tests use it, the display
 * state runs from 0 to 2 as the collapse button is pressed, and the fake collapse button and
 * multiple-expanded switches change those steps.
 */
package com.google.unity.ads;

public interface IMultiIdBanner extends INativeAd {
    int getHeight();

    void useFakeCollapseButton(boolean value);

    boolean canUseFakeCollapseButton();

    String getFirstAdUnitId();

    String getSecondAdUnitId();

    int getDisplayState();

    boolean isFirstAdLoaded();

    boolean isSecondAdLoaded();

    boolean isExpanded();

    boolean isCloseButtonVisible();

    void setCloseButtonVisible(boolean visible);

    void setExpand(boolean expand);

    void useMultipleExpanded(boolean useMultipleExpanded);
}
