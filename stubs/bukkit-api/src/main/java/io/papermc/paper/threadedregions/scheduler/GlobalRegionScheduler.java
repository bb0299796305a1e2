/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Paper's scheduler of the global region. */
public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable run);
}
