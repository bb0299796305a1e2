/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.proxy.messages;

/** The channels whose messages reach the plugin-message event. */
public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
