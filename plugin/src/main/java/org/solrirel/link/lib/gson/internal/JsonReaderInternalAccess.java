/*
 * Bridge through the static INSTANCE field that lets code in other packages call JsonReader's
 * package-private promoteNameToValue.
 */
package org.solrirel.link.lib.gson.internal;

import java.io.IOException;

import org.solrirel.link.lib.gson.stream.JsonReader;

/**
 * Enables Gson components in different packages to make package-private calls
 * on {@link JsonReader}.
 */
public abstract class JsonReaderInternalAccess {
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
