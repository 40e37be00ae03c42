/*
 * Thin static facade over the platform log: each call looks up the logger for the given class and
 * forwards the message and arguments unchanged at the matching level.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.logging.LogFactory;

/**
 * 按调用类输出日志; 参数以 {} 占位, 最后一个参数为异常时输出其堆栈
 */
public class ExceptionLogger {

    public static void debug(Class<?> clazz, String msg, Object... args) {
        LogFactory.getLog(clazz).debug(msg, args);
    }

    public static void info(Class<?> clazz, String msg, Object... args) {
        LogFactory.getLog(clazz).info(msg, args);
    }

    public static void warn(Class<?> clazz, String msg, Object... args) {
        LogFactory.getLog(clazz).warn(msg, args);
    }

    public static void error(Class<?> clazz, String msg, Object... args) {
        LogFactory.getLog(clazz).error(msg, args);
    }
}
