/*
 * Immutable summary of one streak bonus that ApiClient.streakRewardsJson writes as streak,
 * commands, label and, when positive, repeat_every.
 */
package org.solrirel.link.core.api;

/**
 * One streak-bonus reward summary advertised in the heartbeat. {@code repeatEvery} is only sent
 * when positive.
 */
public final class StreakRewardSummary {
    private final int streak;
    /**
     * Zero or negative values never reach the JSON; streakRewardsJson leaves the key out.
     */
    private final int repeatEvery;
    private final int commands;
    private final String label;

    public StreakRewardSummary(final int streak, final int repeatEvery, final int commands, final String label) {
        this.streak = streak;
        this.repeatEvery = repeatEvery;
        this.commands = commands;
        this.label = label;
    }

    public int streak() {
        return streak;
    }

    public int repeatEvery() {
        return repeatEvery;
    }

    public int commands() {
        return commands;
    }

    public String label() {
        return label;
    }
}
