/*
 * Rejects every global tag: isGlobalTagAllowed returns false whatever tag it gets, including null.
 */
package org.solrirel.link.lib.snakeyaml.inspector;

import org.solrirel.link.lib.snakeyaml.nodes.Tag;

/**
 * Does not allow any global tag.
 */
public final class UnTrustedTagInspector implements TagInspector {
  @Override
  public boolean isGlobalTagAllowed(Tag tag) {
    return false;
  }
}
