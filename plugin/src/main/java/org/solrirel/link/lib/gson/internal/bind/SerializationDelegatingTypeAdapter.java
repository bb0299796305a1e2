package org.solrirel.link.lib.gson.internal.bind;

import org.solrirel.link.lib.gson.TypeAdapter;

/** Base class for TypeAdapters that delegate all serialization operations */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

  /**
   * Returns the type adapter to which serialization is delegated.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
