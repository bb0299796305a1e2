/*
 * The server's end of forwarded rewards: a server behind a proxy, with the proxy's proxy-secret,
 * takes the signed rewards the proxy sends through a player on radarlink:reward, runs its own
 * reward plan for them with the bonus decision the proxy made, and answers each with a signed
 * reply. A vote it has run is kept in the store, so a repeated message runs nothing but is
 * answered again. Messages that fail the signature or time check are refused and logged.
 */
package org.solrirel.link.core.proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Optional;

import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.rewards.BonusDecision;
import org.solrirel.link.core.rewards.LocalDelivery;
import org.solrirel.link.core.rewards.Reward;
import org.solrirel.link.core.rewards.RewardStore;

/** Runs the rewards a proxy forwards to this server. */
public final class RewardReceiver {

    private final SignedMessages messages;
    private final RewardStore store;
    private final LocalDelivery local;
    private final Clock clock;
    private final RadarLogger log;

    public RewardReceiver(String proxySecret, RewardStore store, LocalDelivery local, Clock clock, RadarLogger log) {
        this.messages = new SignedMessages(proxySecret, clock);
        this.store = store;
        this.local = local;
        this.clock = clock;
        this.log = log;
    }

    /**
     * Handles one message that came through {@code playerName}; runs on the server's main thread.
     *
     * @return the reply to send back the same way, or empty for a refused message
     */
    public Optional<byte[]> receive(String playerName, byte[] message) {
        String voteId;
        try {
            DataInputStream in = messages.open(message, SignedMessages.REWARD);
            voteId = in.readUTF();
            Reward reward = new Reward(voteId, in.readUTF(), in.readInt(), clock.instant(),
                    Instant.ofEpochMilli(in.readLong()));
            BonusDecision decision = BonusDecision.valueOf(in.readUTF());
            if (!store.isHandled(voteId)) {
                store.markHandled(voteId);
                local.runNow(playerName, reward, decision);
            }
        } catch (SignedMessages.Refused e) {
            log.warn("Refused a reward message from the proxy for " + playerName + ": " + e.getMessage());
            return Optional.empty();
        } catch (IOException | IllegalArgumentException e) {
            log.warn("Refused a malformed reward message from the proxy for " + playerName);
            return Optional.empty();
        }
        return Optional.of(messages.sign(SignedMessages.ACK, out -> out.writeUTF(voteId)));
    }
}
