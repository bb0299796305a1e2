/*
 * Describes one streak bonus as an immutable value and decides, through matches, on which voter
 * streaks it fires. RewardPlan sorts these bonuses by streak and wraps each match in a RewardRun.
 */
package org.solrirel.link.core.rewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One streak bonus: which commands run when a voter reaches a certain streak.
 */
public final class StreakReward {

    /**
     * {@code repeatEvery} value for a bonus that runs only on its exact streak day.
     */
    public static final int NO_REPEAT = 0;

    private final int streak;
    private final int repeatEvery;
    private final List<String> commands;
    private final String label;

    /**
     * @param streak      The streak day this bonus is bound to.
     * @param repeatEvery Every N days afterwards, or {@link #NO_REPEAT}.
     * @param commands    Command templates; they may use {@code %player%} and
     *                    {@code %streak%}.
     * @param label       A short label for the bonus.
     */
    public StreakReward(int streak, int repeatEvery, List<String> commands, String label) {
        this.streak = streak;
        this.repeatEvery = repeatEvery;
        // A private unmodifiable copy, so later changes to the caller's list leave the bonus as it
        // was.
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
        this.label = label;
    }

    public int streak() {
        return streak;
    }

    public int repeatEvery() {
        return repeatEvery;
    }

    /**
     * Any value other than NO_REPEAT counts as repeating.
     */
    public boolean repeats() {
        return repeatEvery != NO_REPEAT;
    }

    public List<String> commands() {
        return commands;
    }

    public String label() {
        return label;
    }

    /**
     * Whether a vote that brings the streak to {@code voterStreak} triggers this bonus:
     * either on its configured day, or - if it repeats - on every N-th day after it.
     */
    public boolean matches(int voterStreak) {
        // The exact configured day always matches, whether or not the bonus repeats.
        if (voterStreak == streak) {
            return true;
        }
        // repeats() is tested first, so % never runs with a zero divisor. With streak 7 and
        // repeatEvery 7, days 14 and 21 match but 10 does not (3 % 7 is 3), and no day below 7
        // ever matches.
        return repeats() && voterStreak > streak && (voterStreak - streak) % repeatEvery == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreakReward)) {
            return false;
        }
        StreakReward other = (StreakReward) o;
        // Objects.equals lets a null label equal another null label.
        return streak == other.streak
               && repeatEvery == other.repeatEvery
               && commands.equals(other.commands)
               && Objects.equals(label, other.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(streak, repeatEvery, commands, label);
    }

    @Override
    public String toString() {
        return "StreakReward[streak=" + streak + ", repeatEvery=" + repeatEvery
               + ", commands=" + commands.size() + ", label=" + label + "]";
    }
}
