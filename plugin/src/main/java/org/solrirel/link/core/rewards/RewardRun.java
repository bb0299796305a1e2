/*
 * Wraps either the vote reward or one streak bonus as a uniform run that LocalDelivery can filter
 * by kind and execute.
 */
package org.solrirel.link.core.rewards;

import java.util.List;

/**
 * One reward to hand out: a list of command templates, with its kind and, for a bonus, its configured streak.
 */
public final class RewardRun {

    /**
     * What the run is given for.
     */
    public enum Kind {
        VOTE,
        BONUS
    }

    private final Kind kind;
    private final int streak;
    private final List<String> commands;

    private RewardRun(Kind kind, int streak, List<String> commands) {
        this.kind = kind;
        this.streak = streak;
        // The command list is the source reward's own list, not a copy.
        this.commands = commands;
    }

    /**
     * @param reward The vote reward to run.
     */
    static RewardRun vote(VoteReward reward) {
        // A vote run keeps 0 as its streak, and describe never shows it.
        return new RewardRun(Kind.VOTE, 0, reward.commands());
    }

    /**
     * @param bonus The streak bonus to run.
     */
    static RewardRun bonus(StreakReward bonus) {
        return new RewardRun(Kind.BONUS, bonus.streak(), bonus.commands());
    }

    public Kind kind() {
        return kind;
    }

    /**
     * The command templates, with {@code %player%} and {@code %streak%} (not yet rendered).
     */
    public List<String> commands() {
        return commands;
    }

    /**
     * A name for log output.
     */
    public String describe() {
        // The configured streak is shown, not the voter's, so a bonus at 7 repeating every 7 reads
        // "streak bonus 7" on day 14.
        return kind == Kind.BONUS ? "streak bonus " + streak : "vote reward";
    }
}
