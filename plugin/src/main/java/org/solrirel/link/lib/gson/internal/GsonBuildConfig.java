/*
 * Holds the bundled library's version constant; the private constructor prevents instantiation.
 */
package org.solrirel.link.lib.gson.internal;

/** Build configuration for use in Gson code. */
public final class GsonBuildConfig {
  /** The current Gson version. */
  public static final String VERSION = "2.14.0";

  private GsonBuildConfig() {}
}
