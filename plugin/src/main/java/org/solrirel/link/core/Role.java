/*
 * The three places a core can run, which decide its reward mode and whether it reports joins.
 */
package org.solrirel.link.core;

/** What this box is in the network. */
public enum Role {

    /** A server on its own. */
    SERVER("server"),

    /** A server behind a proxy, set by behind-proxy: true. */
    SERVER_BEHIND_PROXY("server behind a proxy"),

    /** A BungeeCord or Velocity proxy. */
    PROXY("proxy");

    private final String description;

    Role(String description) {
        this.description = description;
    }

    /** The words the start log and the status show in brackets. */
    public String description() {
        return description;
    }
}
