package org.solrirel.link.lib.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object. It should never contain a recursive
   * invocation on this type. You can use this method to pass in a {@code JsonElement} that is
   * subset of the current {@code JsonElement} being deserialized.
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
