/*
 * Extends INativeAd with the current layout style and a pause and resume of the timed refresh,
 * which resumes with a unit and request.
 */
package com.google.unity.ads;

import com.google.android.gms.ads.AdRequest;

public interface INativeImmersive extends INativeAd {
    String getLayout();

    void pauseRefresh();

    void resumeRefresh(String adUnitId, AdRequest adRequest);
}
