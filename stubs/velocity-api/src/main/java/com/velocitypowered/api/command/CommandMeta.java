/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.command;

import java.util.Collection;

/** The names a command is registered under, and the plugin that owns it. */
public interface CommandMeta {

    Collection<String> getAliases();

    Object getPlugin();

    /** Builds a {@link CommandMeta}. */
    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
