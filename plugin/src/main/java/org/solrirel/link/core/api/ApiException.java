/*
 * Carries one API call failure as a kind, HTTP status, optional API code and message, and an
 * optional retry delay, all filled in by ApiClient. Callers branch on kind directly or through the
 * transientFailure and rejectedCredentials groupings, and render it for people with describe.
 */
package org.solrirel.link.core.api;

import java.time.Duration;

import org.solrirel.link.core.text.Strings;

/**
 * Every failure of an API call: HTTP status, API {@code code}, server message, a parsed
 * {@code Retry-After}, or a network failure. One type so callers catch a single thing.
 */
public final class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The failure classes callers act on, independent of the numeric status. */
    public enum Kind {
        /** 401. */
        UNAUTHORIZED,
        /** 403. */
        FORBIDDEN,
        /** 404. */
        NOT_FOUND,
        /** 429: honor {@link #retryAfter()}. */
        RATE_LIMITED,
        /** 400/413/422 and other unclassified non-5xx statuses: retrying the request repeats the failure. */
        BAD_REQUEST,
        /** 5xx or an unparseable response: the API's own failure. */
        SERVER,
        /** Connection refused, reset, timeout, DNS, TLS. No HTTP status exists. */
        NETWORK
    }

    private final Kind kind;
    private final int status;
    private final String code;
    /**
     * Transient, so Java serialization drops it and a deserialized exception reports null.
     */
    private final transient Duration retryAfter;

    /**
     * ApiClient passes status 0 for network and unparseable-body failures and a non-null
     * retryAfter only for RATE_LIMITED; message becomes getMessage.
     */
    public ApiException(final Kind kind, final int status, final String code,
                 final String message, final Duration retryAfter, final Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.status = status;
        this.code = code;
        this.retryAfter = retryAfter;
    }

    public Kind kind() {
        return kind;
    }

    /** The HTTP status, or 0 when none applies. */
    public int status() {
        return status;
    }

    /** The API's machine-readable {@code code} field, when the body carried one. */
    public String code() {
        return code;
    }

    /** The {@code Retry-After} hint: present on 429, absent otherwise. */
    public Duration retryAfter() {
        return retryAfter;
    }

    /** Whether backoff/retry could plausibly succeed (network, 5xx, 429). */
    public boolean transientFailure() {
        // BAD_REQUEST and the three credential kinds are excluded, so retrying them repeats the
        // failure.
        return kind == Kind.NETWORK || kind == Kind.SERVER || kind == Kind.RATE_LIMITED;
    }

    /** Whether the credentials were rejected (401, 403, 404). */
    public boolean rejectedCredentials() {
        return kind == Kind.UNAUTHORIZED || kind == Kind.FORBIDDEN || kind == Kind.NOT_FOUND;
    }

    /** A one-line rendering of the failure for command feedback and logs. */
    public String describe() {
        // A 401 with code "invalid_key" and message "Invalid API key" renders as "HTTP 401
        // invalid_key: Invalid API key"; a timeout renders as "network error:
        // SocketTimeoutException"; an unparseable body renders as "server error: unexpected
        // response from the API".
        final String base = status > 0 ? "HTTP " + status
                : kind == Kind.SERVER ? "server error" : "network error";
        final String codePart = Strings.isBlank(code) ? "" : " " + code;
        final String detail = Strings.isBlank(getMessage()) ? "" : ": " + getMessage();
        return base + codePart + detail;
    }
}
