/*
 * A static helper that keeps no state. The private constructor stops it being instantiated, and
 * the orientation is read from the activity's current configuration each time.
 */
package com.google.unity.ads;

import android.app.Activity;

public final class MobileNativeAds {
    private MobileNativeAds() {
    }

    /** The activity's current orientation, one of Configuration.ORIENTATION_... */
    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }
}
