/*
 * An immutable value carrying the platform name, software string and player counts, which
 * RadarCore copies into each heartbeat and its user agent.
 */
package org.solrirel.link.core;

import org.solrirel.link.core.text.Strings;

/** Point-in-time facts about the server, polled into every heartbeat. */
public final class ServerSnapshot {

    private static final int MAX_SOFTWARE_LENGTH = 64;

    private final String platform;
    private final String software;
    private final int onlinePlayers;
    private final int maxPlayers;

    public ServerSnapshot(String platform, String software, int onlinePlayers, int maxPlayers) {
        this.platform = platform;
        // Cut to at most 64 characters at construction, so every heartbeat carries a bounded
        // software string; the player counts are stored as given.
        this.software = Strings.truncate(software, MAX_SOFTWARE_LENGTH);
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
    }

    public String platform() {
        return platform;
    }

    public String software() {
        return software;
    }

    public int onlinePlayers() {
        return onlinePlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }
}
