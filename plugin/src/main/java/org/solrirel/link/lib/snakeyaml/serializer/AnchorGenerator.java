package org.solrirel.link.lib.snakeyaml.serializer;

import org.solrirel.link.lib.snakeyaml.nodes.Node;

/**
 * Provide the next anchor to be emitted. The algorithm can be provided by the user.
 */
public interface AnchorGenerator {

  /**
   * Provide the next anchor.
   *
   * @param node representing a repeated object
   */
  public String nextAnchor(Node node);
}
