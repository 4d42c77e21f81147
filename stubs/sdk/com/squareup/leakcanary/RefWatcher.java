/*
 * Stand-in for LeakCanary 1.x's RefWatcher (see LeakCanary.java for why LeakCanary is replaced):
 * watch() keeps a weak reference to an object that should soon be garbage, and each later watch()
 * logs the objects watched more than five seconds ago that are still reachable.
 */
package com.squareup.leakcanary;

import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RefWatcher {

    private static final String TAG = "LeakCanary";
    private static final long RETAINED_AFTER_MS = 5000;

    private final List<WeakReference<Object>> watched = new ArrayList<>();
    private final List<Long> watchedAt = new ArrayList<>();

    public synchronized void watch(Object watchedReference) {
        long now = SystemClock.uptimeMillis();
        Iterator<WeakReference<Object>> refs = watched.iterator();
        Iterator<Long> times = watchedAt.iterator();
        while (refs.hasNext()) {
            Object object = refs.next().get();
            long at = times.next();
            if (object == null) {
                refs.remove();
                times.remove();
            } else if (now - at > RETAINED_AFTER_MS) {
                Log.w(TAG, "still reachable " + (now - at) + " ms after it was watched: " + object.getClass().getName());
            }
        }
        watched.add(new WeakReference<>(watchedReference));
        watchedAt.add(now);
    }
}
