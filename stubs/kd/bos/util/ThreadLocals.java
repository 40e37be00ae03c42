package kd.bos.util;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's thread state release: clears the request contexts of the
 * current thread.
 */
public class ThreadLocals {

    public static void release() {
        RequestContext.set(null);
        KdtxRequestContext.set(null);
    }
}
