/*
 * Smooths over Bukkit API differences between server versions: onlinePlayers reads the player list
 * through a Method looked up once, when the class initializes, and hasClass tests whether a class
 * name loads, which platform detection uses to probe for server-specific classes.
 */
package org.solrirel.link.bukkit;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Version-bridging helpers for the Bukkit APIs this plugin touches. */
final class BukkitCompat {

    /**
     * Resolved during class initialization; if the method is absent, the IllegalStateException
     * from onlinePlayersMethod aborts initialization, so the first use of this class fails.
     */
    private static final Method GET_ONLINE_PLAYERS = onlinePlayersMethod();

    private BukkitCompat() {}

    /**
     * The online players as {@link Player}s. {@code Bukkit.getOnlinePlayers()} returns either a
     * {@code Player[]} or a {@code Collection<? extends Player>} depending on the server version,
     * so it is read reflectively here and both forms are accepted.
     */
    static Collection<? extends Player> onlinePlayers() {
        try {
            Object result = GET_ONLINE_PLAYERS.invoke(null);
            if (result instanceof Player[]) {
                return Arrays.asList((Player[]) result);
            }
            // A null result, or any reflective or runtime failure below, yields an empty list, so
            // a caller such as the player count sees zero rather than an exception.
            return result == null ? Collections.emptyList() : (Collection<? extends Player>) result;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /** Whether {@code name} can be loaded; false for the absent classes platform detection probes. */
    static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static Method onlinePlayersMethod() {
        try {
            return Bukkit.class.getMethod("getOnlinePlayers");
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Bukkit.getOnlinePlayers() is missing", e);
        }
    }
}
