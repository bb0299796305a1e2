package org.solrirel.link.lib.snakeyaml.parser;

import org.solrirel.link.lib.snakeyaml.events.Event;

/**
 * Predefined (designed) states. Any 'Production' instance must produce events valid for a given
 * state.
 */
interface Production {

  /** @return the next event for this state */
  Event produce();
}
