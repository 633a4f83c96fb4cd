package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named logger handed to the device service classes, writing through java.util.logging:
 * trace as FINEST, debug as FINE and warn as WARNING.
 */
public class WNLogger {

    private final Logger logger;

    public WNLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public void trace(String message) {
        logger.finest(message);
    }

    public void trace(String message, Throwable throwable) {
        logger.log(Level.FINEST, message, throwable);
    }

    /**
     * The message is built with {@link String#format(String, Object...)} only when FINE is logged.
     */
    public void debug(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(format, args));
        }
    }

    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }
}
