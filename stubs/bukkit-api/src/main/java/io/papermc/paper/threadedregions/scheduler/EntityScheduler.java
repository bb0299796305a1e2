/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Paper's scheduler that runs tasks on the thread owning one entity. */
public interface EntityScheduler {

    /** Runs the task after the delay, or retired when the entity is gone; false if it is gone already. */
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
}
