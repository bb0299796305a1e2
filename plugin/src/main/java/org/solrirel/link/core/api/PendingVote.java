/*
 * Immutable vote read from the pending-votes reply by ApiClient.parseVote, which guarantees a
 * non-empty id, a non-null nick and a streak of at least 1. Value equality covers all four fields,
 * with the creation time allowed to be null.
 */
package org.solrirel.link.core.api;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** One vote entry from {@code GET /votes/pending}. */
public final class PendingVote {
    private final String voteId;
    private final String nick;
    private final int streak;
    /**
     * Null when the reply lacked a parseable created_at.
     */
    private final Instant createdAt;

    public PendingVote(final String voteId, final String nick, final int streak, final Instant createdAt) {
        this.voteId = voteId;
        this.nick = nick;
        this.streak = streak;
        this.createdAt = createdAt;
    }

    public String voteId() {
        return voteId;
    }

    public String nick() {
        return nick;
    }

    public int streak() {
        return streak;
    }

    /** Absent only when the API response omitted or garbled {@code created_at}. */
    public Optional<Instant> createdAt() {
        return Optional.ofNullable(createdAt);
    }

    @Override
    public boolean equals(final Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof PendingVote)) {
            return false;
        }
        final PendingVote other = (PendingVote) o;
        // voteId and nick are compared with equals directly, relying on both being non-null as
        // parseVote ensures; createdAt may be null, hence Objects.equals.
        return streak == other.streak
            && voteId.equals(other.voteId)
            && nick.equals(other.nick)
            && Objects.equals(createdAt, other.createdAt);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping equal votes at equal hash codes.
        return Objects.hash(voteId, nick, streak, createdAt);
    }

    @Override
    public String toString() {
        return "PendingVote[voteId=" + voteId + ", nick=" + nick + ", streak=" + streak + ", createdAt=" + createdAt + "]";
    }
}
