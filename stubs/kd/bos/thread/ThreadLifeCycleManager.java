package kd.bos.thread;

import kd.bos.util.ThreadLocals;

/**
 * Stand-in for the host platform's thread life cycle: a unit of work starts with no thread state
 * left from the one before.
 */
public class ThreadLifeCycleManager {

    public static void start() {
        ThreadLocals.release();
    }
}
