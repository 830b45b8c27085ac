// Replaces Glide: decodes a file, content or android.resource Uri and hands the bitmap over on the main looper.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
