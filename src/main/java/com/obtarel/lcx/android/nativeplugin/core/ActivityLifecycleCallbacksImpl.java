/*
 * Keeps one process-wide flag, which callers set when they open a library screen and which these
 * callbacks clear when the recorded caller activity resumes; all other lifecycle events are
 * ignored.
 */
package com.obtarel.lcx.android.nativeplugin.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle callbacks that init registers for the caller activity. Tracks whether a library
 * screen (sign-in, purchase) is in front of the caller.
 */
public class ActivityLifecycleCallbacksImpl implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every instance shares it; volatile, so a value set on one thread is seen by reads
     * on another.
     */
    private static volatile boolean isLibActivityAppeared;
    /**
     * Compared by identity, so a new instance of the same activity class does not clear the flag.
     */
    private final Activity caller;

    public ActivityLifecycleCallbacksImpl(Activity caller) {
        this.caller = caller;
    }

    public static void setIsLibActivityAppeared(boolean isAppeared) {
        isLibActivityAppeared = isAppeared;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * The caller coming back to the front means the library screen has gone.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == caller) {
            isLibActivityAppeared = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
