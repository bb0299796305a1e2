/*
 * A rejected key is logged once for a run of failed heartbeats, and again after one succeeded.
 */
package org.solrirel.link.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.solrirel.link.core.api.ApiClient;
import org.solrirel.link.core.api.Heartbeat;

/**
 * Drives HeartbeatSender against a loopback HTTP server whose reply status the test switches
 * between calls, and counts the rejection lines TestPlatform keeps. Two 401 replies in a row must
 * log the rejection once and leave it in the status. A 200 between failures ends the run, so the
 * 403 after it logs the rejection a second time.
 */
class HeartbeatSenderTest {

    @Test
    void aRejectedKeyIsLoggedOncePerRunOfFailures() throws Exception {
        // A one-slot array lets the handler lambda see the status the test sets later, since a
        // captured local must be effectively final.
        int[] status = {401};
        // Port 0 lets the system pick a free port, which the client URI then reads back through
        // getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        http.start();
        try {
            TestPlatform platform = new TestPlatform(Path.of("."));
            ApiClient api = new ApiClient(URI.create("http://127.0.0.1:" + http.getAddress().getPort()), "key", "slug",
                    "RadarLink/test", Duration.ofSeconds(5));
            HeartbeatSender sender = new HeartbeatSender(api, stopping -> new Heartbeat("id", "test", "Test 1", "1",
                    0, 20, false, true, false, "off", true, null, Collections.emptyList(), stopping),
                    Clock.systemUTC(), platform);
            sender.send(false);
            sender.send(false);
            assertEquals(1, platform.logged("SolriRel rejected the connection (HTTP 401)"));
            assertTrue(sender.status().endsWith("last error: HTTP 401"));
            status[0] = 200;
            sender.send(false);
            status[0] = 403;
            sender.send(false);
            // This count leaves out the status code so that it counts both the earlier 401 line
            // and the new 403 line.
            assertEquals(2, platform.logged("SolriRel rejected the connection"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0);
        }
    }
}
