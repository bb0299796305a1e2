package org.solrirel.link.lib.gson;

import java.io.IOException;

import org.solrirel.link.lib.gson.stream.JsonReader;

/**
 * Defines the expected format for a {@code number} for a deserialized type.
 */
public interface ToNumberStrategy {
  /**
   * Reads a number from the given JSON reader and converts it to a Number object.
   *
   * @param in JSON reader to read from
   * @return number instance from the JSON reader
   * @throws IOException if parsing the number failed
   */
  public Number readNumber(JsonReader in) throws IOException;
}
