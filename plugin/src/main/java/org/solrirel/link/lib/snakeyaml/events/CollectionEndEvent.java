/*
 * Abstract Event subtype that only passes its start and end marks on to Event.
 */
package org.solrirel.link.lib.snakeyaml.events;

import org.solrirel.link.lib.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {

  public CollectionEndEvent(Mark startMark, Mark endMark) {
    super(startMark, endMark);
  }
}
