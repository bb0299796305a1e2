package org.solrirel.link.lib.snakeyaml.external.com.google.gdata.util.common.base;

/**
 * An object which converts Strings containing special characters which must be escaped according
 * to some contract. For example, if the Strings represent HTML, then special characters such as
 * '&lt;' need to be escaped. Likewise, if the string is to be safely included in URLs, then special
 * characters such as '?' and '&' must be escaped. Note that while the purpose of an escaper is both
 * to 'escape' and 'unescape', unescaping is not part of this interface.
 */
public interface Escaper {

  /**
   * String escaping function. Returns a String where certain character have been replaced (or, if
   * applicable, deleted).
   *
   * @param s the String to escape
   * @return the escaped string
   */
  public String escape(String s);

  /**
   * Appendable escaping adapter. Returns an Appendable which wraps another Appendable, but which
   * also performs escaping on whatever gets appended.
   *
   * @param a the Appendable to wrap
   * @return the new escaped Appendable
   */
  public Appendable escape(Appendable a);
}
