/*
 * Sends one heartbeat built by the payload function, which takes the stopping flag, and records
 * the outcome for the status line. A success stores the clock time and clears both the last error
 * and the rejection-warning latch. An API failure stores its description and goes through failed,
 * which logs ordinary failures unless stopping and logs a credential rejection only once per run
 * of failures. Any other runtime exception is logged but leaves the recorded state untouched.
 */
package org.solrirel.link.core;

import java.time.Clock;
import java.time.Instant;
import java.util.function.Function;

import org.solrirel.link.core.api.ApiClient;
import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.Heartbeat;

/** Sends the heartbeat and warns only once about rejected credentials until a heartbeat succeeds again. */
final class HeartbeatSender {

    private final ApiClient api;
    private final Function<Boolean, Heartbeat> payload;
    private final Clock clock;
    private final RadarLogger log;

    private volatile Instant lastSuccess;
    private volatile String lastError;
    /**
     * Not volatile because only send touches it, and RadarCore runs send on its single worker
     * thread.
     */
    private boolean rejectionWarned;

    HeartbeatSender(ApiClient api, Function<Boolean, Heartbeat> payload, Clock clock, RadarLogger log) {
        this.api = api;
        this.payload = payload;
        this.clock = clock;
        this.log = log;
    }

    void send(boolean stopping) {
        try {
            api.heartbeat(payload.apply(stopping));
            lastSuccess = clock.instant();
            lastError = null;
            rejectionWarned = false;
        } catch (ApiException e) {
            lastError = e.describe();
            failed(e, stopping);
        } catch (RuntimeException e) {
            // Leaves lastError unchanged, so status can still show the previous API error.
            log.error("Heartbeat failed", e);
        }
    }

    String status() {
        return "Last heartbeat: " + (lastSuccess == null ? "never" : lastSuccess.toString())
                + (lastError == null ? "" : ", last error: " + lastError);
    }

    private void failed(ApiException e, boolean stopping) {
        if (!e.rejectedCredentials()) {
            // A missed heartbeat is not worth a warning while the server is shutting down anyway.
            if (!stopping) log.warn("Heartbeat failed: " + e.describe());
            return;
        }
        if (rejectionWarned) return;
        rejectionWarned = true;
        log.error("SolriRel rejected the connection (" + e.describe()
                + "). Check api-key and server-slug in config.yml.");
    }
}
