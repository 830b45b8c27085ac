// Replaces Glide: decodes a file, content or android.resource Uri and hands the bitmap over on the main looper.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
