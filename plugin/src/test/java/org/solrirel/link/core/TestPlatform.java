/*
 * Test helper: a platform that runs tasks at once, keeps the console commands it is given and
 * the lines it logs.
 */
package org.solrirel.link.core;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for both the platform and its logger, so a test can read what the core dispatched and
 * logged.
 */
public final class TestPlatform implements PlatformAdapter, RadarLogger {

    /**
     * Copy-on-write lists let lines be added from worker or HTTP threads while a test reads them.
     */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Path dataDirectory;

    public TestPlatform(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    @Override
    public RadarLogger logger() {
        // Returning itself sends every log call of the core into the log list.
        return this;
    }

    @Override
    public Path dataDirectory() {
        return dataDirectory;
    }

    @Override
    public ServerSnapshot snapshot() {
        return new ServerSnapshot("test", "Test 1", 0, 20);
    }

    @Override
    public void runOnMainThread(Runnable task) {
        // Running the task inline makes main-thread work finish before the caller goes on.
        task.run();
    }

    @Override
    public void dispatchConsoleCommand(String command) {
        commands.add(command);
    }

    @Override
    public void info(String message) {
        // The level prefix lets a test filter by level as well as by text.
        log.add("INFO " + message);
    }

    @Override
    public void warn(String message) {
        log.add("WARN " + message);
    }

    @Override
    public void error(String message, Throwable cause) {
        // Only the message is kept; the cause is dropped.
        log.add("ERROR " + message);
    }

    /** How many logged lines hold the text. */
    public long logged(String text) {
        // Counts substring matches, so a shorter text counts every line that holds it.
        return log.stream().filter(line -> line.contains(text)).count();
    }
}
