/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

/** Someone who can run commands; messages reach it as adventure Components. */
public interface CommandSource extends Audience, PermissionSubject {
}
