/*
 * How joins wait, are sent in batches, are kept over a passing failure and dropped on a refusal.
 */
package org.solrirel.link.core.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solrirel.link.core.TestPlatform;
import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.JoinEntry;

/**
 * Drives a JoinBatcher with a fake sender, an inline executor, a fixed clock and a TestPlatform
 * that records log lines.
 */
class JoinBatcherTest {

    private static final Instant NOW = Instant.parse("2026-12-16T12:00:00Z");

    private final TestPlatform platform = new TestPlatform(Path.of("."));
    private final List<List<JoinEntry>> sent = new ArrayList<>();
    private ApiException failure;

    /**
     * The fake sender throws the current failure if one is set. Otherwise it records the batch and
     * reports every entry as accepted by returning its size.
     */
    private final JoinBatcher joins = new JoinBatcher(batch -> {
        if (failure != null) {
            throw failure;
        }
        sent.add(batch);
        return batch.size();
    }, Runnable::run, Clock.fixed(NOW, ZoneOffset.UTC), platform);

    @Test
    void aPassingFailureKeepsTheJoinsAndOldOnesAreDropped() {
        // This join is eleven minutes old. The test expects it to be dropped rather than retried,
        // so age decides which kept joins survive a failure.
        joins.add(join("Old", NOW.minus(Duration.ofMinutes(11))));
        joins.add(join("Steve", NOW));
        // A 503 from the server is a passing failure: the fresh join stays pending for the next
        // flush.
        failure = new ApiException(ApiException.Kind.SERVER, 503, null, null, null, null);
        joins.flush();
        assertEquals(1, joins.pending());
        failure = null;
        joins.flush();
        assertEquals("Steve", sent.get(0).get(0).nick());
        // The totals are one sent (Steve, on the second flush) and one dropped (the
        // eleven-minute-old join).
        assertEquals(1, joins.sentCount());
        assertEquals(1, joins.droppedCount());
    }

    @Test
    void aRejectedKeyDropsTheBatchPausesAndIsLoggedOnce() {
        // A 401 drops the batch and pauses sending. Alex is still pending after the second flush;
        // if that flush had reached the throwing sender, Alex would have been dropped too.
        failure = new ApiException(ApiException.Kind.UNAUTHORIZED, 401, null, null, null, null);
        joins.add(join("Steve", NOW));
        joins.flush();
        joins.add(join("Alex", NOW));
        joins.flush();
        assertEquals(1, joins.pending());
        // The rejection is logged once, not once per flush.
        assertEquals(1, platform.logged("The API rejected the key while sending joins"));
    }

    /**
     * Makes a join with a random UUID and a loopback address, at the given time.
     */
    private static JoinEntry join(String nick, Instant at) {
        return new JoinEntry(UUID.randomUUID(), nick, "127.0.0.1", false, at);
    }
}
