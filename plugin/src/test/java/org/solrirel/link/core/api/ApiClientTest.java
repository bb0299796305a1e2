/*
 * How ApiClient turns the API's answers into results and each kind of failure into one
 * ApiException, against a small HTTP server on the loopback address.
 */
package org.solrirel.link.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Checks how ApiClient reads pending votes and maps failures, against a loopback HTTP server whose
 * status, body and Retry-After header each test sets before the call. The handler records each
 * request as method, URI and X-API-Key header, so tests can check the exact path, query and key
 * sent.
 */
class ApiClientTest {

    private final List<String> requests = new ArrayList<>();
    private final HttpServer http;
    /**
     * These fields are read by the handler on each request, so changing them between calls changes
     * the next reply.
     */
    private int status = 200;
    private String body = "{}";
    private String retryAfter;

    ApiClientTest() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-API-Key"));
            // The header is sent only while retryAfter is set; the second test clears it.
            if (retryAfter != null) {
                exchange.getResponseHeaders().set("Retry-After", retryAfter);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
    }

    @AfterEach
    void stop() {
        http.stop(0);
    }

    @Test
    void pendingVotesAreReadLenientlyAndPagedByCursor() throws ApiException {
        // Holds one full vote, one without vote_id and a bare number, and only the full vote is
        // expected back.
        body = "{\"votes\": [{\"vote_id\": \"a\", \"minecraft_username\": \"Steve\", \"streak\": 0,"
                + " \"created_at\": \"2026-12-16T12:00:00Z\"}, {\"minecraft_username\": \"NoId\"}, 5],"
                + " \"next_cursor\": \"c 1\"}";
        PendingVotesPage page = client().pendingVotes("c 0", 500);
        assertEquals(1, page.votes().size());
        // A streak of 0 in the reply comes back as 1.
        assertEquals(1, page.votes().get(0).streak());
        assertEquals(Optional.of("c 1"), page.nextCursor());
        // The asked limit of 500 is sent as 100, and the spaces in the slug and the cursor are
        // sent as plus signs.
        assertEquals("GET /api/v1/servers/my+slug/votes/pending?limit=100&cursor=c+0 rmc_key", requests.get(0));
    }

    @Test
    void eachFailureIsOneApiExceptionOfItsKind() {
        status = 429;
        retryAfter = "7200";
        body = "{\"error\": \"slow\\ndown\", \"code\": \"rate_limited\"}";
        ApiException limited = assertThrows(ApiException.class, () -> client().confirmVote("v1"));
        assertEquals(ApiException.Kind.RATE_LIMITED, limited.kind());
        // A Retry-After of 7200 seconds comes back as one hour.
        assertEquals(Duration.ofHours(1), limited.retryAfter());
        // The newline in the error message comes out as a space in describe.
        assertEquals("HTTP 429 rate_limited: slow down", limited.describe());

        status = 200;
        retryAfter = null;
        // A 200 with a body that is not JSON counts as a SERVER failure.
        body = "<html>proxy error</html>";
        assertEquals(ApiException.Kind.SERVER, assertThrows(ApiException.class,
                () -> client().pendingVotes(null, 10)).kind());

        status = 403;
        body = "";
        assertEquals(ApiException.Kind.FORBIDDEN, assertThrows(ApiException.class,
                () -> client().confirmVote("v1")).kind());

        // With the server stopped, the next call cannot connect and must fail as NETWORK.
        http.stop(0);
        assertEquals(ApiException.Kind.NETWORK, assertThrows(ApiException.class,
                () -> client().confirmVote("v1")).kind());
    }

    private ApiClient client() {
        // The base URI ends in a slash, yet the recorded path has no double slash.
        return new ApiClient(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/"), "rmc_key",
                "my slug", "RadarLink/test", Duration.ofSeconds(5));
    }
}
