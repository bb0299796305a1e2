/*
 * Holds one owed reward as an immutable value: the vote id, the voter's nick, the streak the vote
 * reached, when it was queued and when the vote was cast. RewardStore writes and reads these
 * fields for its offline queue, and LocalDelivery uses the streak, vote id and vote time to build
 * and guard the runs.
 */
package org.solrirel.link.core.rewards;

import java.time.Instant;
import java.util.Objects;

/**
 * A vote reward owed to a player: the vote, the player's nick and the streak the vote reached.
 */
public final class Reward {

    private final String voteId;
    private final String nick;
    private final int streak;
    private final Instant queuedAt;
    private final Instant votedAt;

    public Reward(String voteId, String nick, int streak, Instant queuedAt) {
        // Without a separate vote time, the vote is taken to be cast at the moment it was queued.
        this(voteId, nick, streak, queuedAt, queuedAt);
    }

    public Reward(String voteId, String nick, int streak, Instant queuedAt, Instant votedAt) {
        this.voteId = voteId;
        this.nick = nick;
        this.streak = streak;
        this.queuedAt = queuedAt;
        this.votedAt = votedAt;
    }

    /** The id of the vote. */
    public String voteId() {
        return voteId;
    }

    /** The Minecraft nick of the voter. */
    public String nick() {
        return nick;
    }

    public int streak() {
        return streak;
    }

    /** When the reward was queued. */
    public Instant queuedAt() {
        return queuedAt;
    }

    /** When the vote was cast; defaults to {@link #queuedAt()}. */
    public Instant votedAt() {
        return votedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Reward)) {
            return false;
        }
        Reward other = (Reward) o;
        // All five fields take part, so the same vote queued at two different instants gives two
        // unequal rewards.
        return streak == other.streak
               && voteId.equals(other.voteId)
               && nick.equals(other.nick)
               && queuedAt.equals(other.queuedAt)
               && votedAt.equals(other.votedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(voteId, nick, streak, queuedAt, votedAt);
    }

    @Override
    public String toString() {
        return "Reward[voteId=" + voteId + ", nick=" + nick + ", streak=" + streak
               + ", queuedAt=" + queuedAt + ", votedAt=" + votedAt + "]";
    }
}
