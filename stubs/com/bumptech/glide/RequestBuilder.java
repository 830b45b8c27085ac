// Replaces Glide: decodes a file, content or android.resource Uri and hands the bitmap over on the main looper.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;

import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Function;

public class RequestBuilder<T> {
    private static final String TAG = "Glide";
    private final Context context;
    private final Function<Bitmap, T> transcoder;
    private Uri uri;

    RequestBuilder(Context context, Function<Bitmap, T> transcoder) {
        this.context = context;
        this.transcoder = transcoder;
    }

    public RequestBuilder<T> load(Uri uri) {
        this.uri = uri;
        return this;
    }

    public void into(ImageView view) {
        deliver(view::setImageBitmap);
    }

    public void into(SimpleTarget<T> target) {
        deliver(bitmap -> target.onResourceReady(transcoder.apply(bitmap), null));
    }

    /**
     * Opening and decoding run on the calling thread, and a failure is only logged; real Glide
     * loads off the main thread and reports failures to the target.
     */
    private void deliver(Consumer<Bitmap> consumer) {
        final Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "Cannot open " + uri + ": " + e.getMessage());
            return;
        }
        if (bitmap == null) {
            Log.e(TAG, "Cannot decode " + uri);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> consumer.accept(bitmap));
    }
}
