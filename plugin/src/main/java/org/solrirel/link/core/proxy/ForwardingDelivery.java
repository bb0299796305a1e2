/*
 * The RewardDelivery of a proxy with proxy-rewards: forward. Each reward is signed and sent
 * through the transport to the server the player is on, with the streak bonus already settled by
 * the proxy's own store, so that one bonus per player and streak counts across all servers. The
 * delivery completes when the server's signed reply for that vote comes back through
 * onServerMessage, and fails when the player is on no server or no reply comes in time, so the
 * vote stays pending and is tried again; the server runs a repeated vote no second time.
 */
package org.solrirel.link.core.proxy;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.solrirel.link.core.players.OnlinePlayers;
import org.solrirel.link.core.rewards.BonusDecision;
import org.solrirel.link.core.rewards.BonusGuard;
import org.solrirel.link.core.rewards.Reward;
import org.solrirel.link.core.rewards.RewardDelivery;

/** Hands rewards from the proxy to the server the player is on. */
public final class ForwardingDelivery implements RewardDelivery {

    /** How long a forwarded reward waits for the server's reply. */
    static final Duration REPLY_TIMEOUT = Duration.ofSeconds(10);

    /** Sends a message to the server the named player is on; false when there is none. */
    @FunctionalInterface
    public interface Transport {
        boolean send(String playerName, byte[] message);
    }

    private final Transport transport;
    private final OnlinePlayers online;
    private final SignedMessages messages;
    private final BonusGuard bonuses;
    private final ScheduledExecutorService worker;

    /** The deliveries waiting for their reply, by vote id. */
    private final Map<String, CompletableFuture<Boolean>> waiting = new ConcurrentHashMap<>();

    public ForwardingDelivery(Transport transport, OnlinePlayers online, String proxySecret,
                              BonusGuard bonuses, Clock clock, ScheduledExecutorService worker) {
        this.transport = transport;
        this.online = online;
        this.messages = new SignedMessages(proxySecret, clock);
        this.bonuses = bonuses;
        this.worker = worker;
    }

    @Override
    public Optional<String> onlineName(String nick) {
        return online.find(nick);
    }

    /** The servers hold the reward plan, so every streak may have a reward. */
    @Override
    public boolean hasReward(int streak) {
        return true;
    }

    /** The server runs a vote it has already run no second time. */
    @Override
    public boolean idempotent() {
        return true;
    }

    @Override
    public CompletableFuture<Boolean> deliver(String onlineName, Reward reward) {
        String voteId = reward.voteId();
        BonusDecision decision = bonuses.claim(onlineName, reward.streak(), reward.votedAt(), voteId)
                ? BonusDecision.GIVE : BonusDecision.SKIP;
        byte[] message = messages.sign(SignedMessages.REWARD, out -> {
            out.writeUTF(voteId);
            out.writeUTF(reward.nick());
            out.writeInt(reward.streak());
            out.writeLong(reward.votedAt().toEpochMilli());
            out.writeUTF(decision.name());
        });
        CompletableFuture<Boolean> reply = new CompletableFuture<>();
        CompletableFuture<Boolean> earlier = waiting.put(voteId, reply);
        if (earlier != null) {
            earlier.complete(false);
        }
        if (!transport.send(onlineName, message)) {
            waiting.remove(voteId, reply);
            reply.complete(false);
            return reply;
        }
        worker.schedule(() -> {
            if (waiting.remove(voteId, reply)) {
                reply.complete(false);
            }
        }, REPLY_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        return reply;
    }

    /**
     * A reply from a server on radarlink:reward. A signed, fresh reply completes its vote's
     * delivery; one that fails the checks fails the delivery it names, with the reason, which
     * the vote processor logs.
     */
    public void onServerMessage(byte[] message) {
        String voteId;
        try {
            voteId = messages.open(message, SignedMessages.ACK).readUTF();
        } catch (SignedMessages.Refused e) {
            refused(message, e);
            return;
        } catch (IOException e) {
            // A signed reply without a vote id completes nothing.
            return;
        }
        CompletableFuture<Boolean> reply = waiting.remove(voteId);
        if (reply != null) {
            reply.complete(true);
        }
    }

    private void refused(byte[] message, SignedMessages.Refused reason) {
        try {
            CompletableFuture<Boolean> reply = waiting.remove(SignedMessages.unchecked(message).readUTF());
            if (reply != null) {
                reply.completeExceptionally(new IllegalStateException(
                        "the server's reply was refused: " + reason.getMessage()));
            }
        } catch (IOException e) {
            // The reply names no vote.
        }
    }
}
