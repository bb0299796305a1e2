/*
 * Kinds of node: scalar, sequence, mapping and anchor.
 */
package org.solrirel.link.lib.snakeyaml.nodes;

public enum NodeId {
  scalar,
  sequence,
  mapping,
  anchor
}
