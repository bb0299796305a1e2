/*
 * Immutable pair of command count and label that ApiClient.voteRewardJson writes as the
 * heartbeat's vote_reward object.
 */
package org.solrirel.link.core.api;

/** Vote-reward summary advertised in the heartbeat. */
public final class VoteRewardSummary {
    private final int commands;
    private final String label;

    public VoteRewardSummary(final int commands, final String label) {
        this.commands = commands;
        this.label = label;
    }

    public int commands() {
        return commands;
    }

    public String label() {
        return label;
    }
}
