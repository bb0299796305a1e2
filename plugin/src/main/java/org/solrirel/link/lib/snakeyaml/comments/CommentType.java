/*
 * Distinguishes blank lines, block comments and in-line comments in YAML.
 */
package org.solrirel.link.lib.snakeyaml.comments;

public enum CommentType {
  BLANK_LINE,
  BLOCK,
  IN_LINE
}
