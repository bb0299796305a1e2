/*
 * YAMLException subtype for serialization failures; its single constructor takes just a message,
 * with no cause.
 */
package org.solrirel.link.lib.snakeyaml.serializer;

import org.solrirel.link.lib.snakeyaml.error.YAMLException;

/** Serialization error. */
public class SerializerException extends YAMLException {

  private static final long serialVersionUID = 2632638197498912433L;

  public SerializerException(String message) {
    super(message);
  }
}
