/*
 * Package-private state callback whose expect() may fail with IOException.
 */
package org.solrirel.link.lib.snakeyaml.emitter;

import java.io.IOException;

interface EmitterState {

  void expect() throws IOException;
}
