/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.event;

/** The order subscribers run in, FIRST first. */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
