package org.solrirel.link.lib.snakeyaml.parser;

import org.solrirel.link.lib.snakeyaml.events.Event;

/**
 * Parse the input stream. Resolve the ambiguities in the grammar according to the presentation
 * context.
 *
 * <p>The grammar is:
 *
 * <pre>
 * # Implicit document starts with the following tokens:
 *  stream ::= STREAM-START implicit_document? explicit_document* STREAM-END
 *  implicit_document ::= block_node DOCUMENT-END?
 *  block_node ::= ALIAS | properties? block_content | flow_content
 *  # flow_content will be null for flow_style
 *  block_content ::= block_collection | flow_collection | SCALAR
 *  flow_collection ::= flow_sequence | flow_mapping
 *  block_collection ::= block_sequence | block_mapping
 *  properties ::= TAG ANCHOR? | ANCHOR TAG?
 *  block_mapping ::= BLOCK_MAPPING_START ((KEY block_node_or_indentless-sequence?)?
 * (VALUE block_node_or_indentless_sequence?)?)* BLOCK_END block_sequence ::= BLOCK_SEQUENCE_START
 * (BLOCK_ENTRY block_node?)* BLOCK_END flow_sequence ::= FLOW-SEQUENCE-START (flow_sequence_entry
 * FlOW-ENTRY?)* flow_sequence_entry? FLOW-SEQUENCE-END flow_sequence_entry ::= flow_node |
 * KEY flow_node? (VALUE flow_node?)? flow_mapping ::= FLOW-MAPPING-START (flow_mapping_entry
 * FlOW-ENTRY?)* flow_mapping_entry? FLOW-MAPPING-END flow_mapping_entry ::= flow_node | KEY
 * flow_node? (VALUE flow_node?)? # Explicit document starts with the following tokens:
 * explicit_document ::= directive* DIRECTIVES-END block_node? DOCUMENT-END?
 * </pre>
 */
public interface Parser {

  /**
   * Check the next event.
   *
   * @param choice - event type
   * @return true if the next event of this type
   */
  public boolean checkEvent(Event.ID choice);

  /** @return the next event */
  public Event peekEvent();

  /**
   * Get the next event and proceed further.
   *
   * @return the next event
   */
  public Event getEvent();
}
