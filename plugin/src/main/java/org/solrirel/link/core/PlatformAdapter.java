/*
 * Defines what each loader adapter supplies to RadarCore: logging, the data directory, live server
 * facts, main-thread scheduling and console command dispatch.
 */
package org.solrirel.link.core;

import java.nio.file.Path;

/** Everything an adapter has to provide to {@link RadarCore}. */
public interface PlatformAdapter {

    /**
     * RadarCore reads this once, at construction, and keeps the result.
     */
    RadarLogger logger();

    /** The plugin's data directory. */
    Path dataDirectory();

    /** Polled on the heartbeat worker thread and must be safe to call from it. */
    ServerSnapshot snapshot();

    /** Runs the task on the main thread of this server. */
    void runOnMainThread(Runnable task);

    /** Dispatches a console command as if an operator had typed it. */
    void dispatchConsoleCommand(String command);
}
