/*
 * Stand-in for the SolriRel API: a small HTTP server on a loopback port serving, under
 * /api/v1/servers/{slug}, the calls of the plugin's ApiClient. It keeps the heartbeats and joins it
 * receives, and the votes typed into it (`vote NICK STREAK`) are pending until the plugin confirms
 * them. Started with its port, API key and server slug; prints each request with its body.
 */
package org.solrirel.link.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/** The SolriRel API, as far as the plugin uses it. */
public final class ApiStandIn {

    private static final String PREFIX = "/api/v1/servers/";

    private final String key;
    private final String slug;
    private final Consumer<String> out;
    private final HttpServer http;

    private final List<JsonObject> heartbeats = new ArrayList<>();
    private final List<JsonObject> joins = new ArrayList<>();
    /** Every vote typed in, oldest first; confirmed ones are not pending any more. */
    private final List<Vote> votes = new ArrayList<>();

    public ApiStandIn(int port, String key, String slug, Consumer<String> out) throws IOException {
        this.key = key;
        this.slug = slug;
        this.out = out;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts it: {@code java -cp radarlink-hosts.jar org.solrirel.link.stubs.ApiStandIn PORT KEY SLUG}. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: ApiStandIn PORT API-KEY SERVER-SLUG");
            System.exit(2);
        }
        ApiStandIn api = new ApiStandIn(Integer.parseInt(args[0]), args[1], args[2], Hosts.console());
        api.out.accept("SolriRel API stand-in on http://127.0.0.1:" + api.port() + PREFIX + args[2]
                + "; type: vote NICK STREAK");
        Hosts.readLines(api::command);
        api.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A typed line; false ends the program. */
    public boolean command(String line) {
        String[] words = line.split("\\s+");
        if (words[0].equals("vote") && words.length == 3) {
            out.accept("vote " + vote(words[1], Integer.parseInt(words[2])));
        } else if (words[0].equals("stop")) {
            return false;
        } else {
            out.accept("unknown; type: vote NICK STREAK, or stop");
        }
        return true;
    }

    /** Adds a pending vote cast now; returns its id. */
    public synchronized String vote(String nick, int streak) {
        Vote vote = new Vote(UUID.randomUUID().toString(), nick, streak, Instant.now());
        votes.add(vote);
        return vote.id;
    }

    public synchronized List<JsonObject> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    public synchronized List<JsonObject> joins() {
        return new ArrayList<>(joins);
    }

    public synchronized boolean confirmed(String voteId) {
        return votes.stream().anyMatch(vote -> vote.id.equals(voteId) && vote.confirmed);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        int status;
        if (!path.startsWith(PREFIX)) {
            status = 404;
            answer = error("Not found", "not_found");
        } else if (!key.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            status = 401;
            answer = error("Invalid API key", "invalid_key");
        } else if (!path.startsWith(PREFIX + slug + "/")) {
            status = 404;
            answer = error("Unknown server", "unknown_server");
        } else {
            String call = exchange.getRequestMethod() + " " + path.substring((PREFIX + slug).length());
            synchronized (this) {
                answer = route(call, body, exchange.getRequestURI().getRawQuery());
            }
            status = answer.has("code") ? 404 : 200;
        }
        // Printed once the request has been handled, so whoever reads it sees its effect.
        out.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body)
                + " -> " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    /** Handles an authorized call; an answer with a code is an error (404). */
    private JsonObject route(String call, String body, String query) {
        if (call.equals("POST /heartbeat")) {
            heartbeats.add(JsonParser.parseString(body).getAsJsonObject());
            return new JsonObject();
        } else if (call.equals("POST /joins")) {
            JsonArray batch = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("joins");
            batch.forEach(join -> joins.add(join.getAsJsonObject()));
            JsonObject answer = new JsonObject();
            answer.addProperty("accepted", batch.size());
            return answer;
        } else if (call.equals("GET /votes/pending")) {
            return pending(query(query));
        } else if (call.startsWith("POST /votes/") && call.endsWith("/confirm")) {
            String id = URLDecoder.decode(call.substring("POST /votes/".length(), call.length() - "/confirm".length()),
                    StandardCharsets.UTF_8);
            Vote vote = votes.stream().filter(v -> v.id.equals(id) && !v.confirmed).findFirst().orElse(null);
            if (vote == null) {
                return error("No pending vote " + id, "vote_not_found");
            }
            vote.confirmed = true;
            return new JsonObject();
        }
        return error("Not found", "not_found");
    }

    /** The pending votes after the cursor (the id of the last vote of the page before), at most limit. */
    private JsonObject pending(Map<String, String> query) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        String cursor = query.get("cursor");
        List<Vote> open = new ArrayList<>();
        boolean past = cursor == null;
        for (Vote vote : votes) {
            if (past && !vote.confirmed) {
                open.add(vote);
            }
            past |= vote.id.equals(cursor);
        }
        JsonArray page = new JsonArray();
        for (Vote vote : open.subList(0, Math.min(limit, open.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("vote_id", vote.id);
            item.addProperty("minecraft_username", vote.nick);
            item.addProperty("streak", vote.streak);
            item.addProperty("created_at", vote.createdAt.toString());
            page.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("votes", page);
        if (open.size() > limit) {
            answer.addProperty("next_cursor", open.get(limit - 1).id);
        }
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject error(String message, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        body.addProperty("code", code);
        return body;
    }

    private static final class Vote {
        final String id;
        final String nick;
        final int streak;
        final Instant createdAt;
        boolean confirmed;

        Vote(String id, String nick, int streak, Instant createdAt) {
            this.id = id;
            this.nick = nick;
            this.streak = streak;
            this.createdAt = createdAt;
        }
    }
}
