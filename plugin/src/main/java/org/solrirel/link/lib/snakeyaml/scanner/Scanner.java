/*
 * Token source that callers query in steps: they test or peek at the next token without consuming
 * it, then take it with getToken. The single-choice checkToken wraps its argument in an array and
 * delegates to the varargs form.
 */
package org.solrirel.link.lib.snakeyaml.scanner;

import org.solrirel.link.lib.snakeyaml.tokens.Token;

/**
 * This interfaces describes the service to emit tokens when YAML input is scanned. How the YAML
 * document is provided is implementation specific.
 */
public interface Scanner {

  /**
   * Check whether the next token is one of the given types.
   *
   * @return true if the next token is one of the choices
   */
  public boolean checkToken(Token.ID... choices);

  /** Single-choice variant of {@link #checkToken(Token.ID...)}. */
  public default boolean checkToken(Token.ID choice) {
    // Passing a bare choice here would pick this same overload again and recurse forever, so it is
    // wrapped in an array first.
    return checkToken(new Token.ID[] {choice});
  }

  /**
   * Return the next token, but do not delete it from the stream.
   *
   * @return the next token
   */
  public Token peekToken();

  /** @return the next token, removed from the stream */
  public Token getToken();

  /** reset the document index */
  public void resetDocumentIndex();
}
