// Replaces Glide: decodes a file, content or android.resource Uri and hands the bitmap over on the main looper.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(Uri uri) {
        return new RequestBuilder<Drawable>(context,
                bitmap -> new BitmapDrawable(context.getResources(), bitmap)).load(uri);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(context, bitmap -> bitmap);
    }
}
