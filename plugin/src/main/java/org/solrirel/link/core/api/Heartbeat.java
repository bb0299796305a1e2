/*
 * Immutable value holding the fields that ApiClient.heartbeatJson writes one-to-one under
 * snake_case JSON keys. Everything is set once in the constructor; the only derived pieces are a
 * read-only copy of the streak list and an Optional view of the nullable vote reward.
 */
package org.solrirel.link.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** The periodic heartbeat payload: plugin presence, server info and reward summaries. */
public final class Heartbeat {
    private final String instanceId;
    private final String platform;
    private final String software;
    private final String pluginVersion;
    private final int onlinePlayers;
    private final int maxPlayers;
    private final boolean behindProxy;
    private final boolean sendJoins;
    private final boolean floodgate;
    private final String rewards;
    private final boolean offlineRewards;
    /**
     * May be null; voteReward wraps it in an Optional, and the JSON then has no vote_reward key.
     */
    private final VoteRewardSummary voteReward;
    private final List<StreakRewardSummary> streakRewards;
    private final boolean stopping;

    /**
     * streakRewards must not be null, since new ArrayList throws NullPointerException on null;
     * voteReward may be null.
     */
    public Heartbeat(final String instanceId, final String platform, final String software, final String pluginVersion,
                     final int onlinePlayers, final int maxPlayers, final boolean behindProxy, final boolean sendJoins,
                     final boolean floodgate, final String rewards, final boolean offlineRewards,
                     final VoteRewardSummary voteReward, final List<StreakRewardSummary> streakRewards, final boolean stopping) {
        this.instanceId = instanceId;
        this.platform = platform;
        this.software = software;
        this.pluginVersion = pluginVersion;
        this.onlinePlayers = onlinePlayers;
        this.maxPlayers = maxPlayers;
        this.behindProxy = behindProxy;
        this.sendJoins = sendJoins;
        this.floodgate = floodgate;
        this.rewards = rewards;
        this.offlineRewards = offlineRewards;
        this.voteReward = voteReward;
        // Copying before wrapping means later changes to the caller's list do not reach the
        // payload, and the returned view rejects changes.
        this.streakRewards = Collections.unmodifiableList(new ArrayList<StreakRewardSummary>(streakRewards));
        this.stopping = stopping;
    }

    public String instanceId() {
        return instanceId;
    }

    public String platform() {
        return platform;
    }

    public String software() {
        return software;
    }

    public String pluginVersion() {
        return pluginVersion;
    }

    public int onlinePlayers() {
        return onlinePlayers;
    }

    public int maxPlayers() {
        return maxPlayers;
    }

    public boolean behindProxy() {
        return behindProxy;
    }

    public boolean sendJoins() {
        return sendJoins;
    }

    public boolean floodgate() {
        return floodgate;
    }

    public String rewards() {
        return rewards;
    }

    public boolean offlineRewards() {
        return offlineRewards;
    }

    /**
     * Empty when the constructor got null; heartbeatJson then omits vote_reward.
     */
    public Optional<VoteRewardSummary> voteReward() {
        return Optional.ofNullable(voteReward);
    }

    public List<StreakRewardSummary> streakRewards() {
        // The unmodifiable copy made in the constructor; add or remove throws
        // UnsupportedOperationException.
        return streakRewards;
    }

    public boolean stopping() {
        return stopping;
    }
}
