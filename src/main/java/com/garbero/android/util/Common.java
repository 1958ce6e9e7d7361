/*
 * Small static helpers: a fractional epoch timestamp, pruning of weak-reference lists, a latch
 * wait that interrupts cannot end, and a null-aware array search.
 */
package com.garbero.android.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class Common {

    private Common() {}

    /** Seconds since the epoch, with milliseconds as the fraction. */
    public static double getCurrentTimestamp() {
        // java.lang.System, since com.garbero.android.util.System shadows it in this package
        return java.lang.System.currentTimeMillis() / 1000.0;
    }

    /** Removes the references to item, and those already cleared; true if item was found. */
    public static <T> boolean removeFromReferencesList(List<WeakReference<T>> list, T item) {
        boolean removed = false;
        Iterator<WeakReference<T>> it = list.iterator();
        while (it.hasNext()) {
            T referent = it.next().get();
            // Matching is by identity, not equals, and cleared references are purged along the
            // way; e.g. [a, cleared, a, b] with item a leaves [b] and returns true.
            if (referent == null || referent == item) {
                removed |= referent != null;
                it.remove();
            }
        }
        return removed;
    }

    /** Waits until the latch is open; interrupts do not end the wait. */
    public static void waitOnLatch(CountDownLatch latch) {
        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException e) {
                // wait again
            }
        }
    }

    public static <T> boolean contains(T[] array, T item) {
        for (T t : array) {
            // A null element matches only a null item; other elements compare with equals, so
            // equal but distinct objects count as found.
            if (t == null ? item == null : t.equals(item)) { return true; }
        }
        return false;
    }
}
