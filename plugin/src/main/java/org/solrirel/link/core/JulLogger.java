/*
 * The RadarLogger of the Bukkit and BungeeCord adapters, over the java.util.logging Logger that
 * each platform gives its plugins.
 */
package org.solrirel.link.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through a {@link Logger}. */
public final class JulLogger implements RadarLogger {

    private final Logger logger;

    public JulLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void error(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
