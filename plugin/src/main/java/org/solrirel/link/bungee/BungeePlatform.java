/*
 * Adapts a BungeeCord proxy to the core's PlatformAdapter, reading player counts and software
 * details from the ProxyServer each time a snapshot is taken.
 */
package org.solrirel.link.bungee;

import java.nio.file.Path;

import net.md_5.bungee.api.ProxyServer;

import org.solrirel.link.core.PlatformAdapter;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.ServerSnapshot;

/** The BungeeCord-family {@link PlatformAdapter}. */
final class BungeePlatform implements PlatformAdapter {

    private final ProxyServer proxy;
    private final RadarLogger logger;
    private final Path dataDirectory;

    BungeePlatform(ProxyServer proxy, RadarLogger logger, Path dataDirectory) {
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
        // Built on every call from the proxy name, a space and its version string. The platform
        // string is always bungeecord, and the player limit comes from the proxy config.
        String software = proxy.getName() + ' ' + proxy.getVersion();
        return new ServerSnapshot(
                "bungeecord", software, proxy.getOnlineCount(), proxy.getConfig().getPlayerLimit());
    }

    /** The proxy has no main thread; the task runs immediately on the calling thread. */
    @Override
    public void runOnMainThread(Runnable task) {
        task.run();
    }

    @Override
    public void dispatchConsoleCommand(String command) {
        // Commands run as the proxy console.
        proxy.getPluginManager().dispatchCommand(proxy.getConsole(), command);
    }
}
