/*
 * Single-method sink that takes YAML events one at a time, in the order the documented grammar
 * requires; writing may fail with an IOException.
 */
package org.solrirel.link.lib.snakeyaml.emitter;

import java.io.IOException;

import org.solrirel.link.lib.snakeyaml.events.Event;

/**
 * Emitter expects events obeying the following grammar:
 *
 * <pre>
 * stream ::= STREAM-START document* STREAM-END
 * document ::= DOCUMENT-START node DOCUMENT-END
 * node ::= SCALAR | sequence | mapping
 * sequence ::= SEQUENCE-START node* SEQUENCE-END
 * mapping ::= MAPPING-START (node node)* MAPPING-END
 * </pre>
 */
public interface Emitable {

  void emit(Event event) throws IOException;
}
