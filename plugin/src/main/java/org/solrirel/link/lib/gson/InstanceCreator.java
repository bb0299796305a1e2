package org.solrirel.link.lib.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a factory for creating instances of a type during deserialization when no
 * no-args constructor is available, or a custom instance creator is registered through {@link
 * GsonBuilder#registerTypeAdapter}. Common use cases for creators include implementations of:
 *
 * <ul>
 *   <li>Interface: an interface does not have a no-args constructor, so must be handled specially
 *   <li>Legacy class: Object.class for example does not have a no-args constructor
 *   <li>ThreadLocal: Does not have no-args constructor, must be instantiated via {@code
 *       ThreadLocal#initialValue()}
 * </ul>
 *
 * @param <T> the type of object for which instance creation will be handled by this callback
 */
public interface InstanceCreator<T> {

  /**
   * Returns a new instance.
   *
   * @param type the type to create; might be a raw type like {@code List.class} while the actual
   *     generic type is {@code List<MyExample>} if that is used as the target type
   */
  public T createInstance(Type type);
}
