/*
 * Adapts the proxy to the core's PlatformAdapter. The logger and the data folder are returned as
 * given, the snapshot is read live from the proxy on each call, tasks run inline on the caller's
 * thread, and console commands are dispatched asynchronously.
 */
package org.solrirel.link.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.solrirel.link.core.PlatformAdapter;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.ServerSnapshot;

/**
 * {@link PlatformAdapter} backed by a {@link ProxyServer}.
 */
final class VelocityPlatform implements PlatformAdapter {

    private final ProxyServer proxy;
    private final RadarLogger logger;
    private final Path dataDirectory;

    VelocityPlatform(ProxyServer proxy, RadarLogger logger, Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Override
    public RadarLogger logger() {
        return logger;
    }

    @Override
    public Path dataDirectory() {
        return dataDirectory;
    }

    @Override
    public ServerSnapshot snapshot() {
        // Joins the name and version with a space, so name A and version B give "A B".
        final String software = proxy.getVersion().getName() + ' ' + proxy.getVersion().getVersion();
        // The maximum reported is the configured show-max-players value, and the player count is
        // read fresh from the proxy.
        return new ServerSnapshot("velocity", software, proxy.getPlayerCount(),
                proxy.getConfiguration().getShowMaxPlayers());
    }

    @Override
    public void runOnMainThread(Runnable task) {
        // Velocity has no main-thread requirement; run inline.
        task.run();
    }

    @Override
    public void dispatchConsoleCommand(String command) {
        // executeAsync returns at once, and the command's outcome is neither awaited nor checked
        // here.
        proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), command);
    }
}
