/*
 * Bootstraps the core on a Bukkit-family server. onEnable builds the scheduler, then the platform
 * adapter that needs it, then a CoreLifecycle that is given startCore to build a core from a
 * loaded config. startCore registers the event listener and, when the core has a reward receiver,
 * the plugin channels. stopCore undoes those registrations before stopping the lifecycle, so a
 * reload never leaves duplicate listeners or channels behind.
 */
package org.solrirel.link.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.solrirel.link.core.CoreLifecycle;
import org.solrirel.link.core.RadarCore;
import org.solrirel.link.core.Role;
import org.solrirel.link.core.config.RadarConfig;
import org.solrirel.link.core.players.FloodgateHook;
import org.solrirel.link.core.proxy.RewardReceiver;

/**
 * The Bukkit-family integration: the plugin shim running on Paper, Spigot and Folia. The core
 * lifecycle goes through a {@link CoreLifecycle}; this class only supplies the server-specific
 * pieces.
 */
public class RadarLinkBukkit extends JavaPlugin {

    private static final String COMMAND = "radarlink";

    private ServerScheduler scheduler;
    private BukkitPlatform platform;
    private CoreLifecycle lifecycle;

    @Override
    public void onEnable() {
        scheduler = ServerScheduler.create(this);
        platform = new BukkitPlatform(this, scheduler);
        lifecycle = new CoreLifecycle(
                platform.logger(), platform.dataDirectory(), COMMAND, this::startCore);
        lifecycle.start();
    }

    @Override
    public void onDisable() {
        // lifecycle stays null when onEnable failed before creating it, and there is then nothing
        // to stop.
        if (lifecycle != null) {
            stopCore();
        }
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] args) {
        switch (CoreLifecycle.action(args)) {
            case CoreLifecycle.RELOAD:
                // The core is stopped first so that its listeners and channels are unregistered;
                // the start that follows registers fresh ones for the new core.
                stopCore();
                lifecycle.start();
                sender.sendMessage(lifecycle.reloadReply());
                return true;
            case CoreLifecycle.STATUS:
                lifecycle.status().forEach(sender::sendMessage);
                return true;
            // Returning false for an unknown action lets Bukkit send the command's usage message.
            default:
                return false;
        }
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, with a copy of the action names so that the shared
        // constant is never handed to Bukkit.
        return args.length == 1
                ? new ArrayList<>(CoreLifecycle.ACTIONS)
                : Collections.emptyList();
    }

    /** The running core, if any. */
    Optional<RadarCore> core() {
        return lifecycle.core();
    }

    private RadarCore startCore(RadarConfig cfg) {
        Role role = cfg.behindProxy() ? Role.SERVER_BEHIND_PROXY : Role.SERVER;
        RadarCore core = RadarCore.builder(platform, cfg, role)
                .floodgate(FloodgateHook.detect(getClass().getClassLoader()))
                .build();

        getServer().getPluginManager().registerEvents(new BukkitListener(core), this);
        core.receiver().ifPresent(this::listenForRewards);

        // Players already online when the core starts are recorded as joined.
        for (Player player : BukkitCompat.onlinePlayers()) {
            core.online().joined(player.getName());
        }

        // The core is started only after its listener, reward channel and initial online list are
        // in place.
        core.start();
        return core;
    }

    private void listenForRewards(RewardReceiver receiver) {
        getServer().getMessenger().registerOutgoingPluginChannel(this, "radarlink:reward");
        getServer()
                .getMessenger()
                .registerIncomingPluginChannel(
                        this, "radarlink:reward", new RewardChannel(this, receiver, scheduler));
    }

    private void stopCore() {
        // Removes every listener and plugin channel this plugin registered, not only those
        // belonging to the current core.
        HandlerList.unregisterAll(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        lifecycle.stop();
    }
}
