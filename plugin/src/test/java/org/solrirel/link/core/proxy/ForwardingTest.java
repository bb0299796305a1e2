/*
 * Rewards forwarded from a proxy to a server: the signed round trip, the bonus settled once on the
 * proxy, a repeat that runs nothing, and the refusals and failures that leave a vote pending.
 */
package org.solrirel.link.core.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solrirel.link.core.TestPlatform;
import org.solrirel.link.core.players.OnlinePlayers;
import org.solrirel.link.core.rewards.LocalDelivery;
import org.solrirel.link.core.rewards.Reward;
import org.solrirel.link.core.rewards.RewardPlan;
import org.solrirel.link.core.rewards.RewardStore;
import org.solrirel.link.core.rewards.StreakReward;
import org.solrirel.link.core.rewards.VoteReward;

/**
 * The proxy side is a ForwardingDelivery whose Transport carries messages to a RewardReceiver on
 * the server side. Each test wires the two directly, and replies return through onServerMessage.
 */
class ForwardingTest {

    /**
     * The same secret signs on the proxy and checks on the receiver in the passing cases.
     */
    private static final String SECRET = "a-shared-secret-of-the-network";
    private static final Instant NOW = Instant.parse("2026-12-16T12:00:00Z");

    @TempDir
    Path dir;

    /**
     * The scheduler given to each ForwardingDelivery, presumably for its reply timers; it is shut
     * down after every test.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Clock clock = Clock.fixed(NOW, ZoneOffset.UTC);
    private final OnlinePlayers online = new OnlinePlayers(() -> "");
    /**
     * Created by the first receiver() call and reused afterwards, so all receivers in a test share
     * one command log and one log record.
     */
    private TestPlatform server;

    @AfterEach
    void stop() {
        worker.shutdownNow();
    }

    @Test
    void aRewardRunsOnceOnTheServerWithTheBonusSettledOnTheProxy() throws Exception {
        // The transport passes each message synchronously to the receiver and keeps its reply,
        // failing if the receiver refuses. The test then plays the return channel by feeding that
        // reply to onServerMessage.
        RewardReceiver receiver = receiver(SECRET, clock);
        byte[][] reply = new byte[1][];
        ForwardingDelivery proxy = proxy((player, message) -> {
            reply[0] = receiver.receive(player, message).orElseThrow();
            return true;
        }, worker);
        CompletableFuture<Boolean> first = proxy.deliver("Steve", reward("v1"));
        proxy.onServerMessage(reply[0]);
        assertTrue(first.get(1, TimeUnit.SECONDS));
        // At streak 7, the vote reward fills %player% with the name passed to deliver and %streak%
        // with 7. The streak-7 bonus then runs after it.
        assertEquals(Arrays.asList("give Steve diamond 7", "give Steve emerald 7"), server.commands);

        // The same vote again runs nothing but is answered; another vote that day gets no bonus.
        CompletableFuture<Boolean> again = proxy.deliver("Steve", reward("v1"));
        // reply[0] now holds the receiver's answer to the repeat. No command ran for it, yet the
        // answer still completes the delivery.
        proxy.onServerMessage(reply[0]);
        assertTrue(again.get(1, TimeUnit.SECONDS));
        assertEquals(2, server.commands.size());
        // This future is not awaited; the commands ran inside the transport call. Only the vote
        // reward runs, because the proxy's store has already claimed the streak-7 bonus for this
        // player.
        proxy.deliver("Steve", reward("v2"));
        assertEquals("give Steve diamond 7", server.commands.get(2));
        assertEquals(3, server.commands.size());
    }

    @Test
    void theServerRefusesAnotherSecretOrAnOldMessage() {
        ForwardingDelivery proxy = proxy((player, message) -> {
            // A receiver with a different secret refuses the message as a bad signature. One whose
            // clock is two minutes ahead refuses it by its timestamp. Both log on the shared
            // server platform.
            assertFalse(receiver("another-secret-entirely", clock).receive(player, message).isPresent());
            Clock later = Clock.offset(clock, Duration.ofMinutes(2));
            assertFalse(receiver(SECRET, later).receive(player, message).isPresent());
            return true;
        }, worker);
        proxy.deliver("Steve", reward("v1"));
        assertTrue(server.commands.isEmpty());
        assertEquals(1, server.logged("Refused a reward message from the proxy for Steve: bad signature"));
        assertEquals(1, server.logged("s away from now"));
    }

    @Test
    void noServerNoReplyOrARefusedReplyLeaveTheVotePending() throws Exception {
        // A transport that reports no way to send ends the delivery with false straight away.
        assertFalse(proxy((player, message) -> false, worker).deliver("Steve", reward("v1")).get());

        // This scheduler runs every scheduled task after 10 ms, whatever delay was asked for. A
        // delivery whose reply never comes therefore ends quickly with false.
        ScheduledExecutorService soon = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                return super.schedule(task, 10, TimeUnit.MILLISECONDS);
            }
        };
        assertFalse(proxy((player, message) -> true, soon).deliver("Steve", reward("v2")).get(1, TimeUnit.SECONDS));
        soon.shutdownNow();

        // The transport accepts the message but sends no reply, so the future waits.
        ForwardingDelivery proxy = proxy((player, message) -> true, worker);
        CompletableFuture<Boolean> waiting = proxy.deliver("Steve", reward("v3"));
        // A reply signed with another secret fails the delivery it names, with the reason.
        proxy.onServerMessage(new SignedMessages("another-secret-entirely", clock)
                .sign(SignedMessages.ACK, out -> out.writeUTF("v3")));
        // This completes exceptionally rather than with false, which keeps the failure's reason.
        assertTrue(waiting.isCompletedExceptionally());
    }

    /**
     * Each proxy gets its own store under dir/proxy and a separate TestPlatform, so proxy-side log
     * lines never show up in server.logged.
     */
    private ForwardingDelivery proxy(ForwardingDelivery.Transport transport, ScheduledExecutorService executor) {
        return new ForwardingDelivery(transport, online, SECRET, RewardStore.load(dir.resolve("proxy"), clock,
                new TestPlatform(dir)), clock, executor);
    }

    /**
     * The server store is loaded from dir/server with the given clock. It serves both as the
     * receiver's store and as the bonus guard of the LocalDelivery. The plan is the diamond vote
     * reward plus a non-repeating bonus at streak 7.
     */
    private RewardReceiver receiver(String secret, Clock at) {
        if (server == null) {
            server = new TestPlatform(dir.resolve("server"));
        }
        RewardStore store = RewardStore.load(dir.resolve("server"), at, server);
        RewardPlan plan = RewardPlan.of(new VoteReward(Collections.singletonList("give %player% diamond %streak%"), null),
                Collections.singletonList(new StreakReward(7, 0, Collections.singletonList("give %player% emerald 7"), null)));
        return new RewardReceiver(secret, store, new LocalDelivery(server, online, () -> plan, store), at, server);
    }

    /**
     * Lowercase nick, streak 7, voted at NOW. The commands still use the name passed to deliver.
     */
    private static Reward reward(String voteId) {
        return new Reward(voteId, "steve", 7, NOW);
    }
}
