/*
 * Hands out increasing ints from one atomic counter that starts at 1. Concurrent callers get
 * distinct values until the counter wraps past Integer.MAX_VALUE.
 */
package id.pritafen.laguminangoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids unique within the process, e.g. PendingIntent request codes.
 */
public final class UniqueIds {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
