/*
 * Wraps the server-scoped endpoints (heartbeat, join upload, pending-vote paging and vote
 * confirmation) as blocking calls that each open a fresh HttpURLConnection. Each public method
 * builds a JSON body or a query path and hands it to send, which opens the connection through
 * open, writes any body, reads the reply through readBody and turns a non-2xx status into an
 * ApiException through failure and kindOf. Successful bodies go through object and are then read
 * with the lenient stringField and intField helpers, so a missing or mistyped field falls back
 * instead of throwing. The only instance state is the base URL, key, user agent and read timeout,
 * all final and set in the constructor.
 */
package org.solrirel.link.core.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solrirel.link.core.io.TextFiles;
import org.solrirel.link.core.text.Strings;
import org.solrirel.link.lib.gson.JsonArray;
import org.solrirel.link.lib.gson.JsonElement;
import org.solrirel.link.lib.gson.JsonObject;
import org.solrirel.link.lib.gson.JsonParseException;
import org.solrirel.link.lib.gson.JsonParser;

/**
 * HTTP client for the SolriRel API, built on {@link HttpURLConnection}. A new connection is opened
 * per call.
 *
 * <h2>Auth</h2>
 * <p>Every call carries the server's API key in the {@code X-API-Key} header.
 *
 * <h2>Error handling</h2>
 * <p>Every failure is one {@link ApiException}; callers catch that and nothing else. A non-2xx
 * response may carry an {@code { error, code }} body; both fields are sanitized (control
 * characters replaced) and truncated here before they reach the exception.
 */
public final class ApiClient implements VoteApi {

    /** The page-size ceiling for {@code GET /votes/pending}; larger requests are clamped. */
    public static final int MAX_PENDING_PAGE = 100;

    /**
     * Sent by open on every request with the apiKey value.
     */
    private static final String API_KEY_HEADER = "X-API-Key";
    private static final String JSON = "application/json";
    /**
     * Fixed for every call, unlike the read timeout, which the constructor supplies; open passes
     * it as 10000 int milliseconds.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** The cooldown applied when a 429 carries no usable {@code Retry-After}. */
    private static final Duration DEFAULT_RETRY_AFTER = Duration.ofSeconds(60);

    /** The upper bound for a {@code Retry-After} value; larger values are clamped. */
    private static final long MAX_RETRY_AFTER_SECONDS = 3600;

    /** The longest server error message or code kept in an exception. */
    private static final int MAX_ERROR_LENGTH = 200;

    /** The byte limit passed to the response body reader. */
    private static final int MAX_RESPONSE_BYTES = 1 << 20;

    /** A zero-byte body, for the authenticated POST with no payload (the vote confirmation). */
    private static final byte[] EMPTY_BODY = new byte[0];

    /** Status codes are at least 100; anything below means the response line was malformed. */
    private static final int MIN_STATUS = 100;

    /** 422 (Unprocessable Content), reported exactly like 400. */
    private static final int HTTP_UNPROCESSABLE = 422;

    /** 429 (Too Many Requests): the rate-limit status, whose {@code Retry-After} is honoured. */
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    /** {@code https://host/api/v1/servers/<slug>}, the prefix for the server-scoped endpoints. */
    private final String serverBase;
    /**
     * Copied into the X-API-Key header by open for each connection.
     */
    private final String apiKey;
    private final String userAgent;
    /**
     * Passed to every connection in open as int milliseconds.
     */
    private final Duration readTimeout;

    /**
     * Builds serverBase once: one trailing slash is dropped from apiUrl so the join has a single
     * slash, and the slug is form-encoded, so an apiUrl ending in "/" with slug "my server" yields
     * the apiUrl without its slash followed by /api/v1/servers/my+server.
     */
    public ApiClient(final URI apiUrl, final String apiKey, final String slug,
                     final String userAgent, final Duration readTimeout) {
        this.serverBase = withoutTrailingSlash(apiUrl.toString()) + "/api/v1/servers/" + encode(slug);
        this.apiKey = apiKey;
        this.userAgent = userAgent;
        this.readTimeout = readTimeout;
    }

    /**
     * Sends a heartbeat: presence, basic server info, and reward summaries. The response body is
     * ignored; only the HTTP status matters, which {@link #send} turns into an exception.
     *
     * @throws ApiException on every failure
     */
    public void heartbeat(final Heartbeat heartbeat) throws ApiException {
        postJson("/heartbeat", heartbeatJson(heartbeat));
    }

    /**
     * Uploads a batch of joins.
     *
     * @return how many entries the API accepted (the batch size when the body carries no count)
     */
    public int sendJoins(final String instanceId, final List<JoinEntry> joins) throws ApiException {
        // Request shape: {"instance_id": ..., "joins": [ ... ]}, with items built by joinsJson.
        final JsonObject body = new JsonObject();
        body.addProperty("instance_id", instanceId);
        body.add("joins", joinsJson(joins));

        // A blank or non-object reply becomes an empty object, so intField falls back to the batch
        // size; for example 5 joins answered with an empty 2xx body return 5. A reply that is not
        // JSON throws an ApiException of kind SERVER.
        final JsonObject response = object(postJson("/joins", body));
        return intField(response, "accepted", joins.size());
    }

    /**
     * Fetches one page of pending votes.
     *
     * @param limit page size, clamped to {@code [1, MAX_PENDING_PAGE]}
     */
    @Override
    public PendingVotesPage pendingVotes(final String cursor, final int limit) throws ApiException {
        // The limit is clamped before it goes into the query: 0 becomes 1, 250 becomes 100, and 50
        // stays 50.
        final StringBuilder path = new StringBuilder("/votes/pending?limit=").append(Math.max(1, Math.min(MAX_PENDING_PAGE, limit)));
        // A null or empty cursor leaves the parameter out, which requests the first page.
        if (cursor != null && !cursor.isEmpty()) {
            path.append("&cursor=").append(encode(cursor));
        }

        // A null body makes send skip writeBody, so no output stream is opened for the GET.
        final JsonObject response = object(send("GET", path.toString(), null));
        // A missing or non-array votes field gives an empty list; next_cursor is null when absent
        // or not a primitive, and PendingVotesPage also hides an empty one.
        return new PendingVotesPage(votes(response.get("votes")), stringField(response, "next_cursor"));
    }

    /** Marks a vote delivered. */
    @Override
    public void confirmVote(final String voteId) throws ApiException {
        // EMPTY_BODY rather than null, so the POST still opens its output stream and sends a
        // zero-length body; because the length is zero, writeBody sets no Content-Type.
        send("POST", "/votes/" + encode(voteId) + "/confirm", EMPTY_BODY);
    }

    /**
     * Maps each Heartbeat accessor to a snake_case key; vote_reward appears only when a summary is
     * present, while streak_rewards is always written, as [] when the list is empty.
     */
    private static JsonObject heartbeatJson(final Heartbeat h) {
        final JsonObject json = new JsonObject();
        json.addProperty("instance_id", h.instanceId());
        json.addProperty("platform", h.platform());
        json.addProperty("software", h.software());
        json.addProperty("plugin_version", h.pluginVersion());
        json.addProperty("online_players", h.onlinePlayers());
        json.addProperty("max_players", h.maxPlayers());
        json.addProperty("behind_proxy", h.behindProxy());
        json.addProperty("send_joins", h.sendJoins());
        json.addProperty("floodgate", h.floodgate());
        json.addProperty("rewards", h.rewards());
        json.addProperty("offline_rewards", h.offlineRewards());
        h.voteReward().ifPresent(vote -> json.add("vote_reward", voteRewardJson(vote)));
        json.add("streak_rewards", streakRewardsJson(h.streakRewards()));
        json.addProperty("stopping", h.stopping());
        return json;
    }

    private static JsonObject voteRewardJson(final VoteRewardSummary vote) {
        final JsonObject json = new JsonObject();
        json.addProperty("commands", vote.commands());
        json.addProperty("label", vote.label());
        return json;
    }

    /**
     * Keeps the list order; every item carries streak, commands and label.
     */
    private static JsonArray streakRewardsJson(final List<StreakRewardSummary> bonuses) {
        final JsonArray array = new JsonArray();
        for (final StreakRewardSummary bonus : bonuses) {
            final JsonObject item = new JsonObject();
            item.addProperty("streak", bonus.streak());
            // A zero or negative repeatEvery leaves the key out entirely, so repeatEvery 0
            // produces an item with no repeat_every.
            if (bonus.repeatEvery() > 0) {
                item.addProperty("repeat_every", bonus.repeatEvery());
            }
            item.addProperty("commands", bonus.commands());
            item.addProperty("label", bonus.label());
            array.add(item);
        }
        return array;
    }

    private static JsonArray joinsJson(final List<JoinEntry> joins) {
        final JsonArray array = new JsonArray();
        for (final JoinEntry join : joins) {
            final JsonObject item = new JsonObject();
            // UUID.toString gives the canonical hyphenated form, and at is written as
            // Instant.toString ISO-8601 text in UTC.
            item.addProperty("uuid", join.uuid().toString());
            item.addProperty("nick", join.nick());
            item.addProperty("ip", join.ip());
            item.addProperty("bedrock", join.bedrock());
            item.addProperty("at", join.at().toString());
            array.add(item);
        }
        return array;
    }

    /**
     * Entries are validated one at a time, so a single malformed item is dropped without losing
     * the rest of the page.
     */
    private static List<PendingVote> votes(final JsonElement raw) {
        final List<PendingVote> votes = new ArrayList<PendingVote>();
        if (raw == null || !raw.isJsonArray()) {
            return votes;
        }
        for (final JsonElement item : raw.getAsJsonArray()) {
            parseVote(item).ifPresent(votes::add);
        }
        return votes;
    }

    private static Optional<PendingVote> parseVote(final JsonElement item) {
        if (!item.isJsonObject()) {
            return Optional.empty();
        }
        final JsonObject o = item.getAsJsonObject();
        final String id = stringField(o, "vote_id");
        final String nick = stringField(o, "minecraft_username");
        // The vote id must be present and non-empty; the nick must be present but may be an empty
        // string.
        if (id == null || id.isEmpty() || nick == null) {
            return Optional.empty();
        }

        // A missing or malformed streak is clamped to at least 1.
        final int streak = Math.max(1, intField(o, "streak", 1));
        // A streak sent as the string "5" is not a number primitive, so intField returns the
        // fallback 1; 0 or -3 also become 1. created_at may come back null.
        return Optional.of(new PendingVote(id, nick, streak, instantField(o, "created_at")));
    }

    /**
     * Returns null for a missing or non-primitive field and for text that Instant.parse rejects,
     * so callers get null instead of an exception.
     */
    private static Instant instantField(final JsonObject o, final String name) {
        final String raw = stringField(o, name);
        if (raw == null) {
            return null;
        }
        try {
            return Instant.parse(raw);
        } catch (final DateTimeParseException e) {
            return null;
        }
    }

    private String postJson(final String path, final JsonObject body) throws ApiException {
        // The JSON text is encoded as UTF-8 bytes, matching the charset of the JSON Content-Type
        // that writeBody sets.
        return send("POST", path, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Performs one request and returns the body of a 2xx response; everything else is an
     * {@link ApiException}.
     */
    private String send(final String method, final String path, final byte[] body) throws ApiException {
        // Declared final outside the try so they are definitely assigned when used after the
        // catch, which only ever exits by throwing.
        final HttpURLConnection http;
        final int status;
        final String text;

        try {
            http = open(method, path);
            if (body != null) {
                writeBody(http, body);
            }
            // This call sends the request and waits for the status line; a timeout or refused
            // connection throws an IOException and ends up as NETWORK below.
            status = http.getResponseCode();
            if (status < MIN_STATUS) {

                // getResponseCode() answers -1 for a response that is not valid HTTP rather than
                // throwing. Treat it as a network failure before readBody/failure(), which assume a
                // valid status whose class can be decided.
                throw new IOException("malformed HTTP response");
            }
            // The body is read for errors as well as successes, so failure can pull the error and
            // code fields out of it.
            text = readBody(http, status);
        } catch (final IOException e) {
            // NETWORK with status 0 and the exception's simple class name as the message, such as
            // "SocketTimeoutException"; the original exception stays as the cause.
            throw new ApiException(ApiException.Kind.NETWORK, 0, null, e.getClass().getSimpleName(), null, e);
        }

        // 3xx replies also land here because redirects are not followed; a 302, for instance,
        // falls to kindOf's default and is reported as BAD_REQUEST.
        if (status < 200 || status >= 300) {
            // The Retry-After header is passed along, but failure only reads it for a 429.
            throw failure(status, text, http.getHeaderField("Retry-After"));
        }
        return text;
    }

    private HttpURLConnection open(final String method, final String path) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) new URL(serverBase + path).openConnection();
        // With redirects off, a 3xx comes back as its own status instead of being followed to
        // another location.
        http.setInstanceFollowRedirects(false);
        http.setUseCaches(false);
        http.setConnectTimeout((int) CONNECT_TIMEOUT.toMillis());
        http.setReadTimeout((int) readTimeout.toMillis());
        http.setRequestMethod(method);
        http.setRequestProperty(API_KEY_HEADER, apiKey);
        http.setRequestProperty("Accept", JSON);
        http.setRequestProperty("User-Agent", userAgent);
        return http;
    }

    private static void writeBody(final HttpURLConnection http, final byte[] body) throws IOException {
        // Content-Type is set only when there are bytes to send, which leaves the empty
        // confirmation POST without one.
        if (body.length > 0) {
            http.setRequestProperty("Content-Type", JSON);
        }
        // Must be set before getOutputStream, which refuses to open otherwise.
        http.setDoOutput(true);
        // Closing the output stream finishes the request body; the connection itself stays open
        // for getResponseCode.
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
    }

    private static String readBody(final HttpURLConnection http, final int status) throws IOException {
        // HttpURLConnection answers error statuses by throwing from getInputStream(); the body is
        // then on the error stream. Redirects (3xx) are never followed, so 3xx needs no special case.
        InputStream in;
        // getErrorStream may return null when the server sent no body, and the catch covers a
        // getInputStream that throws despite a status below 400.
        try {
            in = status >= 400 ? http.getErrorStream() : http.getInputStream();
        } catch (final IOException e) {
            in = http.getErrorStream();
        }
        // No stream means no body; the empty string becomes an empty object in object and
        // objectOrEmpty.
        if (in == null) {
            return "";
        }

        try (InputStream body = in) {
            // The reader is capped at MAX_RESPONSE_BYTES, which is 1 << 20 = 1048576 bytes;
            // try-with-resources closes the stream.
            return TextFiles.readUtf8(body, MAX_RESPONSE_BYTES);
        }
    }

    /**
     * For example, a 429 with Retry-After "120" and body {"error":"slow
     * down","code":"rate_limited"} gives kind RATE_LIMITED, status 429, code "rate_limited",
     * message "slow down" and a 120-second retry.
     */
    private static ApiException failure(final int status, final String body, final String retryAfterHeader) {
        final JsonObject parsed = objectOrEmpty(body);
        final String message = sanitize(stringField(parsed, "error"));
        final String code = sanitize(stringField(parsed, "code"));
        final ApiException.Kind kind = kindOf(status);
        final Duration retry = kind == ApiException.Kind.RATE_LIMITED ? retryAfter(retryAfterHeader) : null;
        return new ApiException(kind, status, code, message, retry, null);
    }

    /**
     * Listed statuses map directly; everything else splits at 500, so 409 and 302 give BAD_REQUEST
     * while 503 gives SERVER.
     */
    private static ApiException.Kind kindOf(final int status) {
        switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return ApiException.Kind.UNAUTHORIZED;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return ApiException.Kind.FORBIDDEN;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return ApiException.Kind.NOT_FOUND;
            case HTTP_TOO_MANY_REQUESTS:
                return ApiException.Kind.RATE_LIMITED;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
            case HTTP_UNPROCESSABLE:
                return ApiException.Kind.BAD_REQUEST;
            default:
                return status >= 500 ? ApiException.Kind.SERVER : ApiException.Kind.BAD_REQUEST;
        }
    }

    /**
     * Parses a delta-seconds {@code Retry-After}, clamped to {@code [1, MAX_RETRY_AFTER_SECONDS]};
     * a missing or unparseable header falls back to the 60-second default.
     */
    private static Duration retryAfter(final String header) {
        if (header == null) {
            return DEFAULT_RETRY_AFTER;
        }
        try {
            // After Strings.strip, "0" and "-5" become 1 second, "7200" becomes 3600 seconds, and
            // a value that parseLong rejects, such as the date form, falls back to 60 seconds.
            final long seconds = Long.parseLong(Strings.strip(header));
            return Duration.ofSeconds(Math.max(1, Math.min(MAX_RETRY_AFTER_SECONDS, seconds)));
        } catch (final NumberFormatException e) {
            return DEFAULT_RETRY_AFTER;
        }
    }

    /**
     * Blank bodies and JSON that is not an object, such as an array or a bare number, both come
     * back as an empty object, so field lookups fall back instead of failing.
     */
    private static JsonObject object(final String body) throws ApiException {
        if (Strings.isBlank(body)) {
            return new JsonObject();
        }
        try {
            final JsonElement parsed = JsonParser.parseString(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (final JsonParseException e) {

            // A body that is not JSON (an HTML page, a truncated proxy reply): one catchable type,
            // so no caller's error handling needs to know about Gson's exceptions.
            throw new ApiException(ApiException.Kind.SERVER, 0, null, "unexpected response from the API", null, e);
        }
    }

    /** The error-body variant: the body is already known to be a non-2xx response, so parse leniently. */
    private static JsonObject objectOrEmpty(final String body) {
        try {
            // Dropping the parse error keeps the HTTP status as the reported failure instead of
            // replacing it with a SERVER kind and status 0.
            return object(body);
        } catch (final ApiException e) {
            return new JsonObject();
        }
    }

    /**
     * Any primitive is returned as text, so 42 gives "42" and true gives "true"; JSON null,
     * objects and arrays give null.
     */
    private static String stringField(final JsonObject o, final String name) {
        final JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static int intField(final JsonObject o, final String name, final int fallback) {
        final JsonElement e = o.get(name);
        // Only number primitives count; a string "7", a boolean or a missing field all give the
        // fallback.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
    }

    private static String sanitize(final String text) {
        if (text == null) {
            return null;
        }
        // Control characters, newlines and tabs included, become spaces before stripping and
        // truncation to 200 characters, so "bad\nkey" becomes "bad key".
        return Strings.truncate(Strings.strip(text.replaceAll("\\p{Cntrl}", " ")), MAX_ERROR_LENGTH);
    }

    /**
     * Form encoding, so a space becomes "+"; it is used for the slug, the cursor and vote ids.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached.
            throw new IllegalStateException("UTF-8 is always supported", e);
        }
    }

    private static String withoutTrailingSlash(final String s) {
        // Only one slash is removed, so "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
