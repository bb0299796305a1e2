/*
 * Adapts a Paper, Spigot or Folia server to the core's PlatformAdapter contract. The constructor
 * detects the platform and builds the software string once. snapshot then pairs those fixed
 * strings with the live online and maximum player counts. Main-thread work is handed to the
 * ServerScheduler so that Folia's region threads are respected.
 */
package org.solrirel.link.bukkit;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.solrirel.link.core.JulLogger;
import org.solrirel.link.core.PlatformAdapter;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.ServerSnapshot;

/**
 * The Bukkit-family {@link PlatformAdapter}. Shared by Paper, Spigot and Folia; the platform
 * string is detected once, when the adapter is created.
 */
final class BukkitPlatform implements PlatformAdapter {

    private static final String[] PAPER_CLASSES = {
        "io.papermc.paper.configuration.Configuration",
        "com.destroystokyo.paper.PaperConfig",
        "org.github.paperspigot.PaperSpigotConfig"
    };
    private static final String CRAFTBUKKIT = "CraftBukkit";

    private final RadarLinkBukkit plugin;
    private final ServerScheduler scheduler;
    private final RadarLogger logger;
    private final String platform;
    private final String software;

    BukkitPlatform(RadarLinkBukkit plugin, ServerScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.logger = new JulLogger(plugin.getLogger());
        // platform must be set before describeSoftware, which reads it to pick a display name.
        this.platform = detectPlatform();
        this.software = describeSoftware(platform);
    }

    @Override
    public RadarLogger logger() {
        return logger;
    }

    @Override
    public Path dataDirectory() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public ServerSnapshot snapshot() {
        return new ServerSnapshot(
                platform,
                software,
                BukkitCompat.onlinePlayers().size(),
                Bukkit.getMaxPlayers());
    }

    @Override
    public void runOnMainThread(Runnable task) {
        scheduler.runGlobal(task);
    }

    @Override
    public void dispatchConsoleCommand(String command) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /** Folia is checked before the Paper marker classes. */
    static String detectPlatform() {
        // Folia is tested first because, as a Paper fork, it would also match the Paper marker
        // classes.
        if (ServerScheduler.isFolia()) {
            return "folia";
        }
        for (String marker : PAPER_CLASSES) {
            if (BukkitCompat.hasClass(marker)) {
                return "paper";
            }
        }
        return "spigot";
    }

    /** The server name followed by the Bukkit API version without its build suffix. */
    private static String describeSoftware(String platform) {
        String bukkit = Bukkit.getBukkitVersion();
        int dash = bukkit.indexOf('-');
        // For example, a Bukkit version of 1.20.4-R0.1-SNAPSHOT on a server named Paper gives
        // Paper 1.20.4; with no dash, or a dash at index 0, the version is kept whole.
        return serverName(platform) + ' ' + (dash > 0 ? bukkit.substring(0, dash) : bukkit);
    }

    private static String serverName(String platform) {
        String name = Bukkit.getName();
        // A server that reports its own name keeps it. Only the generic CraftBukkit name is
        // refined: to Paper when the platform was detected as paper, or to Spigot when the version
        // string mentions Spigot.
        if (!CRAFTBUKKIT.equals(name)) {
            return name;
        }
        if (platform.equals("paper")) {
            return "Paper";
        }
        return Bukkit.getVersion().contains("Spigot") ? "Spigot" : name;
    }
}
