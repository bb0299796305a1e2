/*
 * Holds the configured rewards and expands them per vote. runsFor turns the optional vote reward
 * plus the matching StreakReward entries into an ordered list of RewardRun values that
 * LocalDelivery executes. A plan is immutable once built, and every empty plan is the one shared
 * instance.
 */
package org.solrirel.link.core.rewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The configured rewards: an optional reward for every vote and the streak bonuses.
 */
public final class RewardPlan {

    private static final RewardPlan NONE = new RewardPlan(null, Collections.emptyList());

    private final VoteReward voteReward;
    private final List<StreakReward> streakRewards;

    private RewardPlan(VoteReward voteReward, List<StreakReward> streakRewards) {
        this.voteReward = voteReward;
        // The list is copied before sorting, so the caller's list is never changed. Sorting by
        // streak makes matching bonuses run in ascending streak order.
        List<StreakReward> sorted = new ArrayList<>(streakRewards);
        sorted.sort(Comparator.comparingInt(StreakReward::streak));
        this.streakRewards = Collections.unmodifiableList(sorted);
    }

    /**
     * A plan without any rewards. Voting still works, nothing is given.
     */
    public static RewardPlan none() {
        return NONE;
    }

    /**
     * A plan from a vote reward and streak bonuses.
     *
     * @param voteReward    Runs for every vote, or {@code null} if none is set.
     * @param streakRewards Every streak bonus, in any order.
     */
    public static RewardPlan of(VoteReward voteReward, List<StreakReward> streakRewards) {
        // An empty configuration returns the very instance that none() gives.
        if (voteReward == null && streakRewards.isEmpty()) {
            return NONE;
        }
        return new RewardPlan(voteReward, streakRewards);
    }

    /**
     * Whether no rewards are set at all.
     */
    public boolean isEmpty() {
        return voteReward == null && streakRewards.isEmpty();
    }

    /**
     * The reward for every vote, or nothing.
     */
    public Optional<VoteReward> voteReward() {
        return Optional.ofNullable(voteReward);
    }

    /**
     * Every streak bonus, ordered by streak.
     */
    public List<StreakReward> streakRewards() {
        return streakRewards;
    }

    /**
     * The runs that belong to a vote on day {@code streak}: the vote reward first, then every streak bonus that
     * matches the streak.
     */
    public List<RewardRun> runsFor(int streak) {
        // For example, with a vote reward, a bonus at 3 without repeat and a bonus at 7 repeating
        // every 7, streak 14 gives [vote reward, streak bonus 7] and streak 3 gives [vote reward,
        // streak bonus 3]. A new list is built on every call, so callers may change it.
        List<RewardRun> runs = new ArrayList<>();
        if (voteReward != null) {
            runs.add(RewardRun.vote(voteReward));
        }
        for (StreakReward bonus : streakRewards) {
            if (bonus.matches(streak)) {
                runs.add(RewardRun.bonus(bonus));
            }
        }
        return runs;
    }

    /**
     * A short description of the plan.
     */
    public String describe() {
        if (isEmpty()) {
            return "no rewards set";
        }
        return (voteReward == null ? "no vote reward" : "vote reward") + ", "
                + streakRewards.size() + " streak bonuses";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RewardPlan)) {
            return false;
        }
        RewardPlan other = (RewardPlan) o;
        // Both lists were sorted in the constructor, so the input order of the bonuses matters
        // only among bonuses with the same streak.
        return Objects.equals(voteReward, other.voteReward) && streakRewards.equals(other.streakRewards);
    }

    @Override
    public int hashCode() {
        return Objects.hash(voteReward, streakRewards);
    }

    @Override
    public String toString() {
        return "RewardPlan[" + describe() + "]";
    }
}
