/*
 * Guard helper: a failed condition is logged at error level, then the caller's exception is
 * thrown. The exception object is built by the caller before the check, even when the condition
 * holds.
 */
package kd.bos.kdtx.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AssertUtils {

    private static final Log LOG = LogFactory.getLog(AssertUtils.class);

    /**
     * 条件不成立时记录日志并抛出给定异常
     */
    public static void assertTrueAndLog(boolean condition, String message, RuntimeException exception) {
        if (!condition) {
            LOG.error(message);
            throw exception;
        }
    }
}
