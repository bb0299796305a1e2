/*
 * How polled votes are handed out, confirmed or left pending, and how API failures pause polling.
 */
package org.solrirel.link.core.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrirel.link.core.TestPlatform;
import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.PendingVote;
import org.solrirel.link.core.api.PendingVotesPage;
import org.solrirel.link.core.api.VoteApi;

/**
 * Runs VoteProcessor.poll against a fake VoteApi and records each page request and each
 * confirmation.
 */
class VoteProcessorTest {

    @TempDir
    Path dir;

    private final Clock clock = Clock.fixed(Instant.parse("2026-12-16T12:00:00Z"), ZoneOffset.UTC);
    private final List<String> confirmed = new ArrayList<>();
    /**
     * Each requested cursor is recorded as text, with the first page's null cursor becoming
     * "null".
     */
    private final List<String> pages = new ArrayList<>();
    private ApiException failure;

    /**
     * Serves two pages. The null cursor gets v1 for Steve and cursor "next"; "next" gets v2 for
     * Alex and a null cursor, which ends paging. It throws the current failure if one is set.
     */
    private final VoteApi api = new VoteApi() {
        @Override
        public PendingVotesPage pendingVotes(String cursor, int limit) throws ApiException {
            pages.add(String.valueOf(cursor));
            if (failure != null) {
                throw failure;
            }
            return cursor == null
                    ? new PendingVotesPage(Arrays.asList(new PendingVote("v1", "Steve", 1, null)), "next")
                    : new PendingVotesPage(Arrays.asList(new PendingVote("v2", "Alex", 1, null)), null);
        }

        @Override
        public void confirmVote(String voteId) {
            confirmed.add(voteId);
        }
    };

    @Test
    void aFailedIdempotentDeliveryLeavesTheVotePendingToTryAgain() {
        TestPlatform platform = new TestPlatform(dir);
        RewardStore store = RewardStore.load(dir, clock, platform);
        boolean[] succeed = {false};
        // Every nick counts as online, every streak has a reward, and delivery claims to be
        // idempotent. The outcome of each delivery follows succeed[0].
        RewardDelivery delivery = new RewardDelivery() {
            @Override
            public Optional<String> onlineName(String nick) {
                return Optional.of(nick);
            }

            @Override
            public boolean hasReward(int streak) {
                return true;
            }

            @Override
            public boolean idempotent() {
                return true;
            }

            @Override
            public CompletableFuture<Boolean> deliver(String onlineName, Reward reward) {
                return CompletableFuture.completedFuture(succeed[0]);
            }
        };
        VoteProcessor votes = new VoteProcessor(api, store, delivery, true, Runnable::run, clock, platform, () -> "");
        // A single poll walks both pages, following the cursor until it is null.
        votes.poll();
        assertEquals(Arrays.asList("null", "next"), pages);
        // Failed deliveries confirm nothing and mark nothing handled, so the API still lists the
        // votes on the next poll.
        assertTrue(confirmed.isEmpty());
        assertFalse(store.isHandled("v1"));
        succeed[0] = true;
        // The retry fetches both pages again and confirms v1 then v2 in page order. Only the
        // successful delivery marks a vote handled in the store.
        votes.poll();
        assertEquals(Arrays.asList("v1", "v2"), confirmed);
        assertTrue(store.isHandled("v2"));
    }

    @Test
    void aRejectedKeyPausesPollingAndIsLoggedOnce() {
        TestPlatform platform = new TestPlatform(dir);
        // A 401 with error code "invalid_key".
        failure = new ApiException(ApiException.Kind.UNAUTHORIZED, 401, "invalid_key", "no", null, null);
        // The array cell lets the test move the clock seen by both the store and the processor,
        // since the anonymous Clock reads now[0] on every call.
        Clock[] now = {clock};
        Clock moving = new Clock() {
            @Override
            public java.time.ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(java.time.ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                return now[0].instant();
            }
        };
        // The LocalDelivery has no online players and no plan. It is never reached, because the
        // API call fails first.
        VoteProcessor votes = new VoteProcessor(api, RewardStore.load(dir, moving, platform),
                new LocalDelivery(platform, null, RewardPlan::none, BonusGuard.NONE), true, Runnable::run, moving,
                platform, () -> "");
        votes.poll();
        // The second poll at the same instant does not call the API; the rejection paused polling.
        votes.poll();
        assertEquals(1, pages.size());
        // Five minutes later the pause has ended and the API is asked again.
        now[0] = Clock.offset(clock, Duration.ofMinutes(5));
        votes.poll();
        assertEquals(2, pages.size());
        // Two rejections produce a single log line.
        assertEquals(1, platform.logged("The API rejected the vote request"));
    }
}
