/*
 * Supplies an instance of T through a no-argument construct call.
 */
package org.solrirel.link.lib.gson.internal;

public interface ObjectConstructor<T> {
  public T construct();
}
