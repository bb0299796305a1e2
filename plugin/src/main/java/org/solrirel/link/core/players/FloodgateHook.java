/*
 * Reaches Floodgate, the optional plugin that lets Bedrock players join, by reflection through
 * the class loader each platform hands in, because its API is not bundled. Without Floodgate every
 * answer is the empty one: no prefix and no Bedrock players.
 */
package org.solrirel.link.core.players;

import java.lang.reflect.Method;
import java.util.UUID;

/** What this box knows of Floodgate. */
public final class FloodgateHook {

    private static final String API_CLASS = "org.geysermc.floodgate.api.FloodgateApi";
    private static final FloodgateHook ABSENT = new FloodgateHook(null, null, "");

    private final Object api;
    private final Method isFloodgatePlayer;
    private final String prefix;

    private FloodgateHook(Object api, Method isFloodgatePlayer, String prefix) {
        this.api = api;
        this.isFloodgatePlayer = isFloodgatePlayer;
        this.prefix = prefix;
    }

    /** No Floodgate. */
    public static FloodgateHook absent() {
        return ABSENT;
    }

    /** Floodgate's API as the loader sees it, or absent when the class or its instance is missing. */
    public static FloodgateHook detect(ClassLoader loader) {
        try {
            Class<?> type = Class.forName(API_CLASS, true, loader);
            Object api = type.getMethod("getInstance").invoke(null);
            if (api == null) {
                return ABSENT;
            }
            Object prefix = type.getMethod("getPlayerPrefix").invoke(api);
            return new FloodgateHook(api, type.getMethod("isFloodgatePlayer", UUID.class),
                    prefix == null ? "" : prefix.toString());
        } catch (ReflectiveOperationException | LinkageError e) {
            return ABSENT;
        }
    }

    public boolean available() {
        return api != null;
    }

    /** The prefix Floodgate puts before Bedrock names; empty without Floodgate. */
    public String prefix() {
        return prefix;
    }

    /** Whether the player with this UUID joined through Floodgate. */
    public boolean isBedrock(UUID uuid) {
        if (api == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isFloodgatePlayer.invoke(api, uuid));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
