/*
 * Fetches pending votes from the API page by page and decides for each vote whether to reward it
 * now, queue it for a later join, finish it without a reward, or leave it pending. A player
 * joining triggers the same delivery path for that player's queued rewards. Delivery runs
 * asynchronously, and its completion callback runs on the worker executor. There it records the
 * vote in the store and confirms it with the API. The inFlight set is shared by the poll path and
 * the join path so that each vote is started once. pausedUntil is set by rate limits and by
 * rejected credentials, and poll checks it before doing any work.
 */
package org.solrirel.link.core.rewards;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.api.ApiClient;
import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.PendingVote;
import org.solrirel.link.core.api.PendingVotesPage;
import org.solrirel.link.core.api.VoteApi;
import org.solrirel.link.core.players.PlayerNames;

/**
 * Polls the voting API and gets vote rewards to the right players.
 */
public final class VoteProcessor {

    /** At most this many pages are walked in one poll. */
    static final int MAX_PAGES_PER_POLL = 5;
    /**
     * Used when the API rejects the credentials; for example, a FORBIDDEN poll failure at 12:00
     * skips every poll until 12:05.
     */
    private static final Duration AUTH_PAUSE = Duration.ofMinutes(5);

    private final VoteApi api;
    private final RewardStore store;
    private final RewardDelivery delivery;
    private final boolean offlineRewards;
    private final Executor worker;
    private final Clock clock;
    private final RadarLogger log;
    private final Supplier<String> floodgatePrefix;

    /** Votes whose reward is being handed out right now, so one vote is rewarded only once. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Starts at Instant.MIN so the first poll always runs; it is written both by pollFailed and by
     * confirm, which can run from the worker via finish.
     */
    private volatile Instant pausedUntil = Instant.MIN;
    /**
     * Makes the credentials error log once per outage; it is cleared only by a poll that walks its
     * pages without an exception.
     */
    private boolean authWarned;

    public VoteProcessor(VoteApi api, RewardStore store, RewardDelivery delivery, boolean offlineRewards,
            Executor worker, Clock clock, RadarLogger log, Supplier<String> floodgatePrefix) {
        this.api = api;
        this.store = store;
        this.delivery = delivery;
        this.offlineRewards = offlineRewards;
        this.worker = worker;
        this.clock = clock;
        this.log = log;
        this.floodgatePrefix = floodgatePrefix;
    }

    /** Fetches pending votes and starts rewards for the players who can receive them now. */
    public void poll() {
        // isBefore means polling resumes at exactly pausedUntil, not one tick later.
        if (clock.instant().isBefore(pausedUntil)) return;
        try {
            pollPages();
            authWarned = false;
        } catch (ApiException e) {
            pollFailed(e);
        }
    }

    /**
     * A player just joined. Gives them the rewards that were waiting for them.
     *
     * @param name the joined player's name
     */
    public void playerReady(String name) {
        String prefix = floodgatePrefix.get();
        // A reward whose vote is still in flight, started by a poll or an earlier join, is skipped
        // so it is not started twice.
        for (Reward reward : store.queuedFor(nick -> PlayerNames.matches(nick, name, prefix))) {
            if (inFlight.contains(reward.voteId())) continue;
            if (!delivery.hasReward(reward.streak())) {
                // No reward for this streak: nothing to give, and no reason to keep it.
                store.complete(reward.voteId());
                continue;
            }
            // With fromQueue true, finish never confirms, because queued votes were already
            // confirmed when they were enqueued in handle.
            start(name, reward, true);
        }
    }

    private void pollPages() throws ApiException {
        // A null cursor asks for the first page.
        String cursor = null;
        // With 5 pages of 100 votes, one poll sees at most 500 votes; the rest wait for later
        // polls. An ApiException aborts the remaining pages, but votes already handled stay
        // handled.
        for (int page = 0; page < MAX_PAGES_PER_POLL; page++) {
            PendingVotesPage result = api.pendingVotes(cursor, ApiClient.MAX_PENDING_PAGE);
            result.votes().forEach(this::handle);
            Optional<String> next = result.nextCursor();
            if (!next.isPresent()) return;
            cursor = next.get();
        }
    }

    private void handle(PendingVote vote) {
        String id = vote.voteId();
        // A started vote is confirmed by its own finish callback, so it is left alone here.
        if (inFlight.contains(id)) return;

        // Confirming again covers an earlier confirm that failed, since confirm only logs and
        // relies on the next poll.
        if (store.isHandled(id) || store.isQueued(id)) {
            // Already rewarded or already accepted for later; just make sure the API knows.
            confirm(id);
            return;
        }
        if (!PlayerNames.isValidVoteNick(vote.nick())) {
            // It can never be rewarded.
            log.warn("Vote " + id + " has a nick that cannot be used in a command; "
                    + "confirming it without a reward");
            finishWithoutReward(id);
            return;
        }
        if (!delivery.hasReward(vote.streak())) {
            finishWithoutReward(id);
            return;
        }

        Instant now = clock.instant();
        // When the API gives no creation time, the receive time is used for both timestamps.
        Reward reward = new Reward(id, vote.nick(), vote.streak(), now, vote.createdAt().orElse(now));
        Optional<String> online = delivery.onlineName(vote.nick());
        if (online.isPresent()) {
            // Delivery uses the online name returned by the lookup, which may differ from the nick
            // on the vote.
            start(online.get(), reward, false);
        } else if (offlineRewards && store.enqueue(reward)) {
            // Queued for when the player joins, so the vote can be confirmed now.
            confirm(id);
        }
        // Offline and not queued: the vote stays pending and is offered again on the next poll.
    }

    private void finishWithoutReward(String id) {
        store.markHandled(id);
        confirm(id);
    }

    private void start(String name, Reward reward, boolean fromQueue) {
        String id = reward.voteId();
        // Added before anything is delivered so that a concurrent poll or join sees the vote as
        // taken.
        inFlight.add(id);
        // With non-idempotent delivery, a delivery that fails after this point is not retried,
        // because the vote is already marked and finish still confirms it.
        if (!delivery.idempotent()) {
            // Remember it before issuing anything, so it is never delivered twice.
            markDone(id, fromQueue);
        }
        // whenCompleteAsync runs finish on the worker no matter which thread completes the
        // delivery future.
        delivery.deliver(name, reward).whenCompleteAsync(
                (done, error) -> finish(name, id, fromQueue, done, error), worker);
    }

    private void finish(String name, String id, boolean fromQueue, Boolean done, Throwable error) {
        // The vote is released first, even on error, so an idempotent delivery that failed can be
        // picked up again by the next poll or join.
        inFlight.remove(id);
        if (error != null) {
            log.error("Could not give the vote reward to " + name, error);
        }
        // A null or false result counts as not delivered, just like an exception.
        boolean delivered = error == null && Boolean.TRUE.equals(done);
        if (delivered && delivery.idempotent()) markDone(id, fromQueue);
        // Idempotent and delivered: marked and confirmed. Idempotent and failed: nothing is
        // recorded, so the vote stays pending or queued. Non-idempotent: confirmed whatever the
        // outcome. Queued votes are never confirmed here.
        if ((delivered || !delivery.idempotent()) && !fromQueue) confirm(id);
    }

    /**
     * @param fromQueue true if the vote came from the queue, whose entry is then completed;
     *                  otherwise the vote is marked handled
     */
    private void markDone(String id, boolean fromQueue) {
        if (fromQueue) store.complete(id);
        else store.markHandled(id);
    }

    private void confirm(String id) {
        try {
            api.confirmVote(id);
        } catch (ApiException e) {
            // NOT_FOUND is taken as done and is not logged.
            if (e.kind() == ApiException.Kind.NOT_FOUND) return; // confirmed before, or expired
            // A rate-limited confirm also pauses polling for the retry time the server gave.
            if (e.kind() == ApiException.Kind.RATE_LIMITED) pausedUntil = clock.instant().plus(e.retryAfter());
            log.warn("Could not confirm vote " + id + ", will retry on the next poll: " + e.describe());
        }
    }

    private void pollFailed(ApiException e) {
        // RATE_LIMITED waits for the server's retry time and then logs a warning; other kinds fall
        // to default, log, and are retried on the next poll with no pause.
        switch (e.kind()) {
            case RATE_LIMITED:
                pausedUntil = clock.instant().plus(e.retryAfter());
                break;
            case UNAUTHORIZED:
            case FORBIDDEN:
            case NOT_FOUND:
                // A wrong key is not fixed by asking again right away.
                pausedUntil = clock.instant().plus(AUTH_PAUSE);
                if (!authWarned) {
                    authWarned = true;
                    log.error("The API rejected the vote request (" + e.describe()
                            + "). Check api-key and server-slug in config.yml.");
                }
                return;
            default:
                break;
        }
        log.warn("Could not load pending votes: " + e.describe());
    }
}
