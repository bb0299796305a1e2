/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Something in the world. */
public interface Entity {

    /** Paper's scheduler that follows this entity between regions. */
    EntityScheduler getScheduler();
}
