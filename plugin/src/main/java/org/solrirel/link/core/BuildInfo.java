/*
 * Holds the version string reported in heartbeats, status lines and the user agent.
 */
package org.solrirel.link.core;

/** The embedded build information. */
public final class BuildInfo {

    public static final String VERSION = "1.2.1";

    private BuildInfo() {}
}
