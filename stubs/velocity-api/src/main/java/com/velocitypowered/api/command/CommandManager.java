/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

/** Registers and runs the proxy's commands. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    /** Runs a command line as the source; completes with whether a command ran. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
