/*
 * YAMLException subtype whose only constructor takes a message.
 */
package org.solrirel.link.lib.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException {

  public MissingEnvironmentVariableException(String message) {
    super(message);
  }
}
