package org.solrirel.link.lib.gson;

/** Enum for choosing strictness of (de-)serialization. */
public enum Strictness {

  /**
   * Allows lenient deserialization of malformed JSON, and serialization of {@code NaN} and infinity
   * {@code float} and {@code double} values as-is.
   */
  LENIENT,

  /**
   * Allows strict conformance to recommendations from IETF RFC 8259, with the backwards compatible
   * exceptions of earlier strict parsing.
   */
  LEGACY_STRICT,

  /**
   * Allows only strict conformance to the syntax specified in IETF RFC 8259.
   */
  STRICT,
}
