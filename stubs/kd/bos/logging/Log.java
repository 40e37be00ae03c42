package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the host platform's log, on slf4j: {} placeholders, and a last Throwable argument
 * is logged with its stack trace.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void warn(Throwable e) {
        logger.warn(e.getMessage(), e);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }
}
