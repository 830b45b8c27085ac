/*
 * The lifecycle every native ad class exposes to Unity: show, hide, query visibility, destroy.
 */
package com.google.unity.ads;

public interface INativeAd {
    void show();

    boolean isVisible();

    void hide();

    void destroy();
}
