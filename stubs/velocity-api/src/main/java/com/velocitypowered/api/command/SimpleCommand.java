/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.command;

/** A command whose arguments come split on spaces. */
public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    /** A run of a simple command. */
    interface Invocation extends CommandInvocation<String[]> {

        /** The alias the command was typed with. */
        String alias();
    }
}
