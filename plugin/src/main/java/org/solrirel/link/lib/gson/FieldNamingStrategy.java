/*
 * Maps a reflected Field to its JSON name, with an optional list of extra names that
 * implementations can supply.
 */
package org.solrirel.link.lib.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Determines the name that is used during serialization and deserialization of fields.
 */
public interface FieldNamingStrategy {
  /**
   * Returns the name of the field.
   *
   * @param f the field object being serialized or deserialized
   * @return the name of the field for JSON purposes
   */
  String translateName(Field f);

  /**
   * Returns alternate names for the field.
   *
   * <p>The default implementation returns an empty list.
   *
   * @param f the field object being serialized or deserialized
   * @return the alternate names for the field
   */
  default List<String> alternateNames(Field f) {
    // Returns the shared immutable empty list, so callers must not add to it.
    return Collections.emptyList();
  }
}
