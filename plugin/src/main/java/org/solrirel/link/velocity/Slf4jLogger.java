/*
 * The RadarLogger of the Velocity adapter, over the slf4j Logger that Velocity injects.
 */
package org.solrirel.link.velocity;

import org.slf4j.Logger;
import org.solrirel.link.core.RadarLogger;

/** Logs through an slf4j {@link Logger}. */
final class Slf4jLogger implements RadarLogger {

    private final Logger logger;

    Slf4jLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message, Throwable cause) {
        logger.error(message, cause);
    }
}
