/*
 * Lets the core log through whatever logger each adapter wraps, at the info, warn and error
 * levels.
 */
package org.solrirel.link.core;

/** The logging abstraction of the core. Adapters implement it over their platform logger. */
public interface RadarLogger {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable cause);

    default void error(String message) {
        error(message, null);
    }
}
