/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** A running server. */
public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Messenger getMessenger();

    /** Paper's scheduler for the global region; runs on the main thread outside Folia. */
    GlobalRegionScheduler getGlobalRegionScheduler();
}
