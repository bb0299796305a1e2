package org.solrirel.link.core.rewards;

import java.time.Instant;

/**
 * Decides whether the streak bonus of a vote may be given.
 */
@FunctionalInterface
public interface BonusGuard {

    /**
     * A guard that lets every bonus through.
     */
    BonusGuard NONE = (player, streak, votedAt, voteId) -> true;

    /**
     * Claims the bonus of {@code (player, streak)} for the vote {@code voteId} cast at {@code votedAt}.
     *
     * @return Whether the caller may give the bonus.
     */
    boolean claim(String player, int streak, Instant votedAt, String voteId);
}
