/*
 * Choices for how JavaBean properties are reached: default, fields or property accessors.
 */
package org.solrirel.link.lib.snakeyaml.introspector;

/** Possible ways to access properties of a JavaBean */
public enum BeanAccess {
  DEFAULT,
  FIELD,
  PROPERTY
}
