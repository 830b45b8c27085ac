// Replaces Glide: decodes a file, content or android.resource Uri and hands the bitmap over on the main looper.
package com.bumptech.glide.request.target;

import com.bumptech.glide.request.transition.Transition;

public abstract class SimpleTarget<Z> {
    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);
}
