/*
 * Stand-in for the Floodgate plugin on BungeeCord: an empty plugin, so that BungeeCord loads this
 * jar and its API is found by the plugins that depend on floodgate.
 */
package org.geysermc.floodgate.api;

/** The main class named by bungee.yml. */
public final class BungeePlugin extends net.md_5.bungee.api.plugin.Plugin {
}
