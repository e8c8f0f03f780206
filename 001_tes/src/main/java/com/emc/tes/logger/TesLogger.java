/*
 * Wraps an SLF4J logger looked up by name and passes info and debug messages to it unchanged.
 */
package com.emc.tes.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TesLogger {

    private final Logger logger;

    private TesLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call builds a new wrapper; instances are not cached or shared here.
     */
    public static TesLogger getInstance(String name) {
        return new TesLogger(LoggerFactory.getLogger(name));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }
}
