/*
 * Which runs a vote on a given streak day gets: the vote reward, then each bonus that matches.
 */
package org.solrirel.link.core.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Checks RewardPlan.runsFor by the describe() text of each run.
 */
class RewardPlanTest {

    @Test
    void bonusesMatchTheirDayAndEveryRepeatAfterIt() {
        // The weekly bonus starts at streak 7 and repeats every 7 days. The third-day bonus
        // matches streak 3 only.
        RewardPlan plan = RewardPlan.of(new VoteReward(Collections.singletonList("v"), null), Arrays.asList(
                new StreakReward(7, 7, Collections.singletonList("weekly"), null),
                new StreakReward(3, StreakReward.NO_REPEAT, Collections.singletonList("third"), null)));
        // The vote reward always comes first. At 3 the third-day bonus matches, and at 14 (7 + 7)
        // the weekly one does. At 10 nothing matches, since 10 is 7 + 3 and not a multiple step.
        // At 6 the weekly bonus has not started yet.
        assertEquals(Arrays.asList("vote reward", "streak bonus 3"), runs(plan, 3));
        assertEquals(Arrays.asList("vote reward", "streak bonus 7"), runs(plan, 14));
        assertEquals(Collections.singletonList("vote reward"), runs(plan, 10));
        assertEquals(Collections.singletonList("vote reward"), runs(plan, 6));
    }

    private static List<String> runs(RewardPlan plan, int streak) {
        return plan.runsFor(streak).stream().map(RewardRun::describe).collect(Collectors.toList());
    }
}
