/*
 * Stand-in for LeakCanary 1.x's LeakCanary (com.squareup.leakcanary:leakcanary-android 1.6.3).
 * That package is served, but it cannot run here: when a watched object stays reachable it dumps the
 * heap and analyses it with the pre-AndroidX support library (android.support.v4), which this
 * AndroidX build does not have, so its analysis thread dies under Robolectric. This stand-in installs
 * a RefWatcher that reports what stays reachable to the log, and dumps nothing.
 */
package com.squareup.leakcanary;

import android.app.Application;

public final class LeakCanary {

    private LeakCanary() {
    }

    public static RefWatcher install(Application application) {
        return new RefWatcher();
    }
}
