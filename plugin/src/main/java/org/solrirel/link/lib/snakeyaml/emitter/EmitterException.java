/*
 * YAMLException subtype for emitter failures; it carries only a message and no cause.
 */
package org.solrirel.link.lib.snakeyaml.emitter;

import org.solrirel.link.lib.snakeyaml.error.YAMLException;

/** Emitter error. */
public class EmitterException extends YAMLException {

  private static final long serialVersionUID = -8280070025452995908L;

  public EmitterException(String msg) {
    super(msg);
  }
}
