package org.solrirel.link.lib.gson;

import java.lang.reflect.Type;

/**
 * Contextual object that is used during Json serialization.  In particular, objects of this class
 * are passed to the {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)}
 * method.
 */
public interface JsonSerializationContext {

  /**
   * Invokes default serialization on the specified object. Note that this will not result in a
   * recursive call to the same serializer. It should be used when serializing an object only.
   */
  public JsonElement serialize(Object src);

  /**
   * Invokes default serialization on the specified object passing the specific type information.
   * It should never result in a call to the same serializer. Use this method when you are
   * interested in serializing the object as the specified typeOfSrc type.
   */
  public JsonElement serialize(Object src, Type typeOfSrc);
}
