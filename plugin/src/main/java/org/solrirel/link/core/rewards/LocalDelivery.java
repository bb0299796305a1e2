/*
 * Turns a Reward into console commands. It asks the current RewardPlan for the runs of the
 * reward's streak, lets the BonusDecision and the BonusGuard strip the bonus runs, then fills
 * %player% and %streak% into each command and dispatches them one by one. deliver schedules that
 * work on the platform main thread and reports through a future, while runNow does it inline. Both
 * go through runsFor, so the guard is asked at most once per call and before any command runs.
 */
package org.solrirel.link.core.rewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.solrirel.link.core.PlatformAdapter;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.players.OnlinePlayers;

/**
 * Delivers rewards by running the configured commands as console commands through the platform adapter.
 */
public final class LocalDelivery implements RewardDelivery {

    private final PlatformAdapter platform;
    private final OnlinePlayers online;
    /**
     * Read again on each call, so a plan swapped behind the supplier applies to the next reward;
     * runsFor reads it once per reward, so the bonus check and the commands come from the same
     * plan.
     */
    private final Supplier<RewardPlan> plan;
    private final BonusGuard bonuses;
    private final RadarLogger log;

    public LocalDelivery(PlatformAdapter platform, OnlinePlayers online,
                         Supplier<RewardPlan> plan, BonusGuard bonuses) {
        this.platform = platform;
        this.online = online;
        this.plan = plan;
        this.bonuses = bonuses;
        this.log = platform.logger();
    }

    @Override
    public Optional<String> onlineName(String nick) {
        return online.find(nick);
    }

    @Override
    public boolean hasReward(int streak) {
        return !plan.get().runsFor(streak).isEmpty();
    }

    @Override
    public boolean idempotent() {
        // Delivering twice dispatches the commands twice, because nothing here remembers a
        // delivered reward.
        return false;
    }

    @Override
    public CompletableFuture<Boolean> deliver(String onlineName, Reward reward) {
        // The bonus is claimed here, on the caller's thread and before scheduling, so the claim is
        // stored even though the commands only run later.
        List<RewardRun> runs = runsFor(onlineName, reward, BonusDecision.LOCAL);
        // With nothing to run, the future completes true at once and the main thread is never
        // involved.
        if (runs.isEmpty()) {
            return CompletableFuture.completedFuture(true);
        }
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        try {
            platform.runOnMainThread(() -> {
                runCommands(onlineName, reward, runs);
                done.complete(true);
            });
        } catch (RuntimeException e) {
            done.completeExceptionally(e);
        }
        return done;
    }

    /**
     * Runs the plan for {@code reward} right now, on the calling thread, with the bonus decided by
     * {@code decision}.
     */
    public void runNow(String onlineName, Reward reward, BonusDecision decision) {
        List<RewardRun> runs = runsFor(onlineName, reward, decision);
        if (!runs.isEmpty()) {
            runCommands(onlineName, reward, runs);
        }
    }

    /**
     * The single decision point for the bonus: both {@link #deliver} and
     * {@link #runNow} go through here. Drops the bonus runs if the bonus is not allowed.
     */
    private List<RewardRun> runsFor(String player, Reward reward, BonusDecision decision) {
        List<RewardRun> runs = plan.get().runsFor(reward.streak());
        // The && order means the guard is asked only when the plan holds a bonus run, so votes on
        // days without a bonus never store a claim.
        if (hasBonus(runs) && !bonusAllowed(player, reward, decision)) {
            log.info("Skipped the streak bonus of vote " + reward.voteId() + " for " + player
                     + ": another vote on day " + reward.streak() + " of the streak already got it");
            List<RewardRun> withoutBonuses = new ArrayList<>();
            for (RewardRun run : runs) {
                // Only BONUS runs are removed. For example, runs [vote reward, streak bonus 7]
                // with the bonus refused leave [vote reward].
                if (run.kind() != RewardRun.Kind.BONUS) {
                    withoutBonuses.add(run);
                }
            }
            return withoutBonuses;
        }
        return runs;
    }

    private boolean bonusAllowed(String player, Reward reward, BonusDecision decision) {
        // GIVE and SKIP answer without the guard, so they store no claim.
        if (decision != BonusDecision.LOCAL) {
            return decision == BonusDecision.GIVE;
        }
        return bonuses.claim(player, reward.streak(), reward.votedAt(), reward.voteId());
    }

    private static boolean hasBonus(List<RewardRun> runs) {
        return runs.stream().anyMatch(run -> run.kind() == RewardRun.Kind.BONUS);
    }

    private void runCommands(String player, Reward reward, List<RewardRun> runs) {
        List<String> given = new ArrayList<>();
        for (RewardRun run : runs) {
            for (String command : run.commands()) {
                dispatch(command, player, reward.streak());
            }
            given.add(run.describe());
        }
        log.info("Gave the vote reward for a " + reward.streak() + "-day streak ("
                 + String.join(", ", given) + ") to " + player);
    }

    private void dispatch(String command, String player, int streak) {
        try {
            platform.dispatchConsoleCommand(render(command, player, streak));
        } catch (RuntimeException e) {
            // One broken command must not stop the others of the same reward.
            log.error("Reward command failed for " + player + ": " + command, e);
        }
    }

    private static String render(String command, String player, int streak) {
        // Replaces every occurrence of both placeholders: "give %player% emerald %streak%" for
        // Steve on streak 7 becomes "give Steve emerald 7".
        return command.replace("%player%", player).replace("%streak%", Integer.toString(streak));
    }
}
