package kd.bos.trace.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's trace ids: the current request's trace id, or a new random one.
 */
public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        return RequestContext.get() == null ? null : RequestContext.get().getTraceId();
    }

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
