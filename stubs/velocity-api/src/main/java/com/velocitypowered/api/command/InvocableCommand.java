/*
 * Stand-in for the Velocity API type of the same name, holding only what RadarLink and the Velocity
 * host of stubs/hosts call. Not the real API: the host implements it to run the plugin here.
 */
package com.velocitypowered.api.command;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A command that runs with an invocation. */
public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {

    void execute(I invocation);

    default List<String> suggest(I invocation) {
        return Collections.emptyList();
    }

    default CompletableFuture<List<String>> suggestAsync(I invocation) {
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    default boolean hasPermission(I invocation) {
        return true;
    }
}
