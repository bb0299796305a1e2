package org.solrirel.link.lib.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json elements. You should write a custom
 * deserializer, if you are not happy with the default deserialization done by Gson. You will also
 * need to register this type adapter with {@link GsonBuilder#registerTypeAdapter(Type, Object)}.
 *
 * @param <T> the type of the object that will be deserialized
 */
public interface JsonDeserializer<T> {

  /**
   * Gson invokes this call-back method during deserialization when the JSON element is of the
   * specified type {@code typeOfT}. If there is an error in deserialization, the deserializer
   * should throw a {@link JsonParseException}. It should not return a {@code null} value.
   *
   * @param json The Json data being deserialized; not null
   * @param typeOfT The type of the Object to deserialize to. In particular, if the type is a
   *     generic type, it contains the actual type arguments. It is recommended to not rely
   *     exclusively on the provided {@link Type}, since it might be an incorrect representation.
   * @param context context for the deserialization
   * @return a deserialized object of the Java type of the deserializer which it is registered for.
   *     The object might be a subclass of T, e.g. if an interface or the {@link Object} class was
   *     registered
   * @throws JsonParseException in case of malformed JSON or an error during deserialization
   */
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException;
}
