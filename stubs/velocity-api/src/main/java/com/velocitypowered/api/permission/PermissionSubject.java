/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.permission;

/** Something that holds permissions. */
public interface PermissionSubject {

    boolean hasPermission(String permission);
}
