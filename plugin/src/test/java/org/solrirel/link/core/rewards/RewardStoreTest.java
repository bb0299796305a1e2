/*
 * The reward store's rules: one streak bonus per player and streak within 24 hours, the queue
 * kept across restarts, and an unreadable file moved aside.
 */
package org.solrirel.link.core.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrirel.link.core.TestPlatform;

/**
 * Works on a RewardStore file in a temporary directory, with the clock fixed at noon.
 */
class RewardStoreTest {

    private static final Instant NOON = Instant.parse("2026-12-16T12:00:00Z");
    private final Clock clock = Clock.fixed(NOON, ZoneOffset.UTC);

    @TempDir
    Path dir;

    @Test
    void aStreakBonusGoesToOneVotePerPlayerAndDay() {
        RewardStore store = RewardStore.load(dir, clock, new TestPlatform(dir));
        // claim takes the nick, streak, vote time and vote id. Claiming again with the same vote
        // id still succeeds, and nick case is ignored. A different vote 23 hours earlier at the
        // same streak is refused. Another streak, another player, or exactly 24 hours later are
        // all allowed.
        assertTrue(store.claim("Steve", 7, NOON, "v1"));
        assertTrue(store.claim("steve", 7, NOON, "v1"));
        assertFalse(store.claim("STEVE", 7, NOON.minusSeconds(23 * 3600), "v2"));
        assertTrue(store.claim("Steve", 8, NOON, "v2"));
        assertTrue(store.claim("Alex", 7, NOON, "v3"));
        assertTrue(store.claim("Steve", 7, NOON.plusSeconds(24 * 3600), "v4"));
    }

    @Test
    void theQueueSurvivesARestartAndABrokenFileIsMovedAside() throws Exception {
        RewardStore store = RewardStore.load(dir, clock, new TestPlatform(dir));
        // Enqueuing the same vote id twice returns true both times, but after a reload only one
        // entry is queued. The queue is therefore stored on disk and keyed by vote id.
        assertTrue(store.enqueue(new Reward("v1", "Alex", 3, NOON)));
        assertTrue(store.enqueue(new Reward("v1", "Alex", 3, NOON)));
        RewardStore again = RewardStore.load(dir, clock, new TestPlatform(dir));
        assertEquals(1, again.queuedFor(nick -> nick.equals("Alex")).size());
        // Completing a vote marks it handled, and a fresh load from disk still knows that.
        again.complete("v1");
        assertTrue(RewardStore.load(dir, clock, new TestPlatform(dir)).isHandled("v1"));

        // A vote_id written as a number makes the file unreadable. Loading then starts with an
        // empty queue, logs once, and renames the file with the clock's epoch milliseconds as a
        // suffix.
        Files.writeString(dir.resolve(RewardStore.FILE_NAME), "{\"queued\": [{\"vote_id\": 1}]}");
        TestPlatform platform = new TestPlatform(dir);
        assertEquals(0, RewardStore.load(dir, clock, platform).queuedCount());
        assertEquals(1, platform.logged("Cannot read rewards.json"));
        assertTrue(Files.exists(dir.resolve(RewardStore.FILE_NAME + ".broken-" + NOON.toEpochMilli())));
    }
}
