/*
 * The names of the players online on this box, fed by the join and quit events and the seeding
 * at start. Events arrive on the server's threads while the worker thread looks names up, so the
 * names live in a concurrent map keyed by the lowercased name.
 */
package org.solrirel.link.core.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Who is online now, found by the nick on a vote. */
public final class OnlinePlayers {

    private final Supplier<String> floodgatePrefix;
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public OnlinePlayers(Supplier<String> floodgatePrefix) {
        this.floodgatePrefix = floodgatePrefix;
    }

    public void joined(String name) {
        names.put(key(name), name);
    }

    public void left(String name) {
        names.remove(key(name));
    }

    /**
     * The name of the online player behind {@code nick}, by the rule of
     * {@link PlayerNames#matches}: the nick itself first, then the nick under the Floodgate prefix.
     */
    public Optional<String> find(String nick) {
        String name = names.get(key(nick));
        if (name == null) {
            name = names.get(key(floodgatePrefix.get() + nick));
        }
        return Optional.ofNullable(name);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
