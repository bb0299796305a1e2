/*
 * Immutable page of pending votes plus the cursor for the next request; a null or empty cursor
 * both mean there is no next page.
 */
package org.solrirel.link.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** A single page of {@code GET /votes/pending}. */
public final class PendingVotesPage {
    private final List<PendingVote> votes;
    private final String nextCursor;

    public PendingVotesPage(final List<PendingVote> votes, final String nextCursor) {
        // A read-only copy, so later changes to the list ApiClient built do not reach the page.
        this.votes = Collections.unmodifiableList(new ArrayList<PendingVote>(votes));
        this.nextCursor = nextCursor;
    }

    public List<PendingVote> votes() {
        return votes;
    }

    /** The cursor for the next page; empty when none or an empty one was given. */
    public Optional<String> nextCursor() {
        // null and "" both give an empty Optional, while "abc" gives Optional.of("abc"), so
        // callers stop paging on either form.
        return Optional.ofNullable(nextCursor).filter(cursor -> !cursor.isEmpty());
    }
}
