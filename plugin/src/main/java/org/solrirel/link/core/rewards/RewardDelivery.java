package org.solrirel.link.core.rewards;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Where a vote reward is given.
 */
public interface RewardDelivery {

    /**
     * The online name behind {@code nick}, if the player is reachable by this delivery.
     */
    Optional<String> onlineName(String nick);

    /**
     * Whether a reward is configured for voters with this {@code streak}.
     */
    boolean hasReward(int streak);

    /**
     * Whether calling {@link #deliver} twice for the same reward is safe.
     */
    boolean idempotent();

    /**
     * Gives {@code reward} to the player behind {@code onlineName}.
     * <p>
     * The future completes once the reward is given, or exceptionally if it could not be given.
     */
    CompletableFuture<Boolean> deliver(String onlineName, Reward reward);
}
