/*
 * Names the five places rewards can run and derives two capability flags from each: whether this
 * box executes reward commands and whether it polls votes.
 */
package org.solrirel.link.core;

import java.util.Locale;

/** Where vote and streak rewards run. */
public enum RewardMode {

    /** On the server itself, from this server's own config. */
    LOCAL,

    /** Forwarded by the proxy to the server the player is on. */
    FORWARD,

    /** On the proxy itself, from the proxy's own config, via the proxy console. */
    PROXY,

    /** On a server behind a proxy, receiving rewards forwarded by it. */
    RECEIVE,

    /** This box does not run rewards. */
    OFF;

    /** The lowercase name the heartbeat and the logs use. */
    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this box runs its own reward commands. */
    public boolean runsCommands() {
        // FORWARD only relays rewards, so heartbeats from a forwarding proxy advertise no reward
        // plan.
        return this == LOCAL || this == RECEIVE || this == PROXY;
    }

    /** Whether this box should poll votes at all. */
    public boolean pollsVotes() {
        // RECEIVE gets its rewards from the proxy instead of polling, and OFF does neither.
        return this == LOCAL || this == FORWARD || this == PROXY;
    }
}
