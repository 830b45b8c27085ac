/*
 * Stands in for Unity's side of the plug-in in tests. as() wraps any callback interface in a
 * dynamic proxy that appends each method name to events and keeps that call's arguments in
 * lastArgs, which count and the test assertions then read. The static helpers create a resumed
 * activity to host the plug-in's views, advance the paused main looper so posted work runs, and
 * find the views the plug-in adds to the activity's content frame.
 */
package com.google.unity.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a callback interface the way Unity's AndroidJavaProxy does, recording each call, and
 * hosts the plug-in as the Unity player's activity would.
 */
public final class Recorder {
    /**
     * Method names in call order with duplicates kept, so count can tell how many times a callback
     * fired.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Only the latest arguments per method name survive, so an earlier call is overwritten; a
     * method with no parameters stores null, since Proxy passes no array then.
     */
    public final Map<String, Object[]> lastArgs = new HashMap<>();

    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    lastArgs.put(method.getName(), args);
                    // Returning null only suits void or object-typed methods, so the recorded
                    // interface must not return primitives.
                    return null;
                }));
    }

    public int count(String event) {
        return (int) events.stream().filter(event::equals).count();
    }

    public static Activity startActivity() {
        // setup() takes the activity through create, start and resume, so its content frame is
        // attached and can hold overlays.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void idle(long millis) {
        // The paused main looper runs nothing on its own: this moves the fake clock on by millis
        // and runs every task due by then, so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The newest view laid over the activity's content, or null. */
    public static ViewGroup overlay(Activity activity) {
        ViewGroup content = content(activity);
        // addView appends, so the last child is the newest; the cast expects that child to be a
        // ViewGroup.
        return content.getChildCount() == 0 ? null
                : (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }
}
