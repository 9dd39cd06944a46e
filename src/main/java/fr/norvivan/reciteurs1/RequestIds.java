/*
 * Counts up atomically from 1, so callers on different threads never get the same code until the
 * int wraps.
 */
package fr.norvivan.reciteurs1;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out unique PendingIntent request codes. */
public final class RequestIds {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
