package org.solrirel.link.lib.snakeyaml.representer;

import org.solrirel.link.lib.snakeyaml.nodes.Node;

/**
 * Represent native Java objects as {@link Node} to produce output files of different formats: YAML,
 * JSON, etc.
 */
public interface Represent {

  /**
   * Take the given object and create a node for it.
   *
   * @param data the object to be represented
   */
  public Node representData(Object data);
}
