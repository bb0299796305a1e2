/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

/** A player on the proxy. */
public interface Player extends CommandSource, ChannelMessageSource, ChannelMessageSink {

    String getUsername();

    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    /** The connection to the server the player is on, if any. */
    Optional<ServerConnection> getCurrentServer();
}
