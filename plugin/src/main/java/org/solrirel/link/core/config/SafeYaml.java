/*
 * Builds a fresh snakeyaml loader on every call. It refuses duplicate keys, allows at most ten
 * aliases per collection, and only constructs plain maps, lists and scalars. load returns whatever
 * root object the text yields.
 */
package org.solrirel.link.core.config;

import org.solrirel.link.lib.snakeyaml.LoaderOptions;
import org.solrirel.link.lib.snakeyaml.Yaml;
import org.solrirel.link.lib.snakeyaml.constructor.SafeConstructor;

/**
 * Settings for reading config files a server owner can write.
 *
 * <p>A {@link SafeConstructor} only builds plain maps, lists and scalars, never
 * classes named by tags.</p>
 *
 * <p>Duplicate keys are refused because the last one would quietly win. Alias
 * expansion is capped so an anchored config cannot be grown into something
 * that eats the heap.</p>
 */
final class SafeYaml {

  /**
   * Most aliases a collection may use.
   */
  private static final int MAX_ALIASES = 10;

  private SafeYaml() {}

  /** Parse untrusted config text safely. */
  static Object load(String text) {
    LoaderOptions options = new LoaderOptions();
    options.setAllowDuplicateKeys(false);
    options.setMaxAliasesForCollections(MAX_ALIASES);
    // A new Yaml is made for each call, so calls share no loader state.
    return new Yaml(new SafeConstructor(options)).load(text);
  }
}
