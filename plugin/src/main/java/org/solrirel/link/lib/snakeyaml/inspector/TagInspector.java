package org.solrirel.link.lib.snakeyaml.inspector;

import org.solrirel.link.lib.snakeyaml.nodes.Tag;

/**
 * Simple interface to allow global tags for security checks.
 */
public interface TagInspector {
  /**
   * Check if the given global tag is allowed.
   *
   * @param tag the current tag to be checked
   * @return true if the global tag is allowed
   */
  public boolean isGlobalTagAllowed(Tag tag);
}
