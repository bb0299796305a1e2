/*
 * Stand-in for the class by which a plugin tells that it runs on Folia. The server host lets the
 * plugin see it only when started with --folia.
 */
package io.papermc.paper.threadedregions;

/** Folia's marker. */
public final class RegionizedServer {

    private RegionizedServer() {}
}
