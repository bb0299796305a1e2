/*
 * Contract for turning a parsed YAML node into a Java object, with an optional second step that
 * fills an instance created earlier so recursive structures can refer to themselves.
 */
package org.solrirel.link.lib.snakeyaml.constructor;

import org.solrirel.link.lib.snakeyaml.nodes.Node;

public interface Construct {

  /**
   * Construct a Java instance with the supplied arguments.
   *
   * @param node to be parsed
   */
  public Object construct(Node node);

  /**
   * For recursive objects it is possible to create an empty instance and fill it up in this step.
   *
   * @param node to be parsed
   * @param data the instance constructed in the previous step
   */
  public void construct2ndStep(Node node, Object data);
}
