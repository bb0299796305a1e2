/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** A player on the server. */
public interface Player extends Entity, CommandSender {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    /** Sends a plugin message to this player's connection (to the proxy, when there is one). */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
