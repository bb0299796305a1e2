package org.solrirel.link.lib.gson;

import org.solrirel.link.lib.gson.reflect.TypeToken;

/**
 * Creates type adapters for set of related types. Type adapter factories are useful when an
 * annotation or other out-of-band information should influence the type adapter.
 *
 * <p>For example, imagine a factory for type adapters for fields with the {@code @Sensitive}
 * annotation. The factory will create type adapters for only the annotated fields: <pre>   {@code
 *
 *   public class SensitiveTypeAdapterFactory implements TypeAdapterFactory {
 *     public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
 *       Class<T> rawType = (Class<T>) type.getRawType();
 *       boolean hasSensitiveFields = false;
 *       for (Field field : rawType.getDeclaredFields()) {
 *         if (field.isAnnotationPresent(Sensitive.class)) {
 *           hasSensitiveFields = true;
 *           break;
 *         }
 *       }
 *       if (!hasSensitiveFields) {
 *         return null;
 *       }
 *       TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
 *       return new SensitiveTypeAdapter(delegate);
 *     } }</pre>
 */
public interface TypeAdapterFactory {

  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't support {@code type}.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
