/*
 * Keeps one listener and a stopped flag in static fields shared by every caller; init sets them,
 * stop marks the stop, resume reports that stop at most once, and destroy forgets the listener.
 */
package com.app.lifecycle.activity.tracker;

import android.app.Activity;

/**
 * Follows the tracked activity's create, resume, stop and destroy. A touch point stored before
 * the activity was stopped (as behind an interstitial) is stale, so a resume after a stop asks
 * the listener to clear it.
 */
public final class ActivityTracker {

    public interface Listener {
        void clearTouchPoint();
    }

    private static Listener listener;
    private static boolean stopped;

    private ActivityTracker() {
    }

    public static void init(final Activity activity, final Listener listener) {
        ActivityTracker.listener = listener;
        stopped = false;
    }

    public static void resume() {
        // A first resume, or one right after init or destroy, finds stopped false and calls
        // nothing.
        if (stopped && (listener!=null)) {
            listener.clearTouchPoint();
        }
        stopped = false;
    }

    public static void stop() {
        stopped = true;
    }

    public static void destroy() {
        listener = null;
        stopped = false;
    }
}
