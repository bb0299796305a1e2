/*
 * Hands the server's player join and quit events to the running core, which reports the join,
 * keeps the online list and hands out queued rewards.
 */
package org.solrirel.link.bukkit;

import java.net.InetSocketAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.solrirel.link.core.RadarCore;

/** The core's player listener on a Bukkit-family server. */
final class BukkitListener implements Listener {

    private final RadarCore core;

    BukkitListener(RadarCore core) {
        this.core = core;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        InetSocketAddress address = player.getAddress();
        core.onJoin(player.getUniqueId(), player.getName(), address == null ? null : address.getAddress());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        core.onQuit(event.getPlayer().getName());
    }
}
