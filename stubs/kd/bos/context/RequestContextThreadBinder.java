package kd.bos.context;

/**
 * Stand-in for the host platform's binder of a request context to the current thread.
 */
public class RequestContextThreadBinder {

    public static void bind(RequestContext context) {
        RequestContext.set(context);
    }
}
