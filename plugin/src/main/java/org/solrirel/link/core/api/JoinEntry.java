/*
 * Immutable record of one player join that ApiClient.joinsJson turns into an item with uuid, nick,
 * ip, bedrock and at keys.
 */
package org.solrirel.link.core.api;

import java.time.Instant;
import java.util.UUID;

/** One join record for the {@code POST /joins} batch. */
public final class JoinEntry {
    private final UUID uuid;
    private final String nick;
    private final String ip;
    private final boolean bedrock;
    private final Instant at;

    public JoinEntry(final UUID uuid, final String nick, final String ip, final boolean bedrock, final Instant at) {
        this.uuid = uuid;
        this.nick = nick;
        this.ip = ip;
        this.bedrock = bedrock;
        this.at = at;
    }

    public UUID uuid() {
        return uuid;
    }

    public String nick() {
        return nick;
    }

    public String ip() {
        return ip;
    }

    public boolean bedrock() {
        return bedrock;
    }

    public Instant at() {
        return at;
    }

    @Override
    public String toString() {
        // ip is left out here, so logging an entry does not print the address.
        return "JoinEntry[uuid=" + uuid + ", nick=" + nick + ", bedrock=" + bedrock + ", at=" + at + "]";
    }
}
