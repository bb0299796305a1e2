/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.proxy.messages;

/** Something a plugin message can be sent to. */
public interface ChannelMessageSink {

    /** Sends the message; false when it could not be sent. */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
