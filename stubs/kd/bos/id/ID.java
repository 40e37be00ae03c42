package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's id service: ids that rise from the start time of this process.
 */
public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
