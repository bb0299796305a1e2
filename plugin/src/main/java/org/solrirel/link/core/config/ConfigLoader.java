/*
 * Turns the text of config.yml into a RadarConfig without ever throwing. The file is read with a
 * size cap and parsed by SafeYaml into a root map, and one ConfigLoader per parse reads each
 * setting from that map. Every reader falls back to a default on a bad or missing value and
 * records why, either in warnings or, for a malformed API key, slug or URL, in errors. Both lists
 * end up in the ConfigResult next to the config. Rewards are checked entry by entry, so one broken
 * bonus is skipped without losing the others.
 */
package org.solrirel.link.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solrirel.link.core.io.TextFiles;
import org.solrirel.link.core.rewards.RewardPlan;
import org.solrirel.link.core.rewards.StreakReward;
import org.solrirel.link.core.rewards.VoteReward;
import org.solrirel.link.core.text.Strings;
import org.solrirel.link.lib.snakeyaml.error.YAMLException;

/** Builds a RadarConfig from YAML text, collecting warnings and errors instead of throwing. */
final class ConfigLoader {
    /**
     * Used when api-url is absent, and also as the replacement whenever the given URL is rejected.
     */
    static final String DEFAULT_API_URL = "https://api.solrirel.org";
    static final int MIN_PROXY_SECRET_LENGTH = 16;
    /** Longest visible reward label, in characters; longer labels are cut. */
    static final int MAX_LABEL_LENGTH = 80;

    /**
     * Poll intervals outside MIN_POLL_SECONDS..MAX_POLL_SECONDS are clamped with a warning, not
     * rejected; see pollInterval.
     */
    private static final int DEFAULT_POLL_SECONDS = 60;
    private static final int MIN_POLL_SECONDS = 30;
    private static final int MAX_POLL_SECONDS = 3600;
    private static final int MAX_STREAK_REWARDS = 20;
    private static final int MAX_COMMANDS = 20;
    private static final int MAX_COMMAND_LENGTH = 256;
    /**
     * Upper bound shared by streak and repeat-every values.
     */
    private static final int MAX_STREAK = 3650;
    private static final int MIN_SLUG_LENGTH = 3;
    private static final int MAX_SLUG_LENGTH = 96;
    private static final int MAX_FILE_BYTES = 1024 * 1024;
    /** Linear shape: no nested quantifiers, no ReDoS. */
    private static final Pattern API_KEY = Pattern.compile("^rmc_[A-Za-z0-9]{32}$");
    /**
     * Lowercase letters and digits in groups joined by single hyphens: "my-server" matches, while
     * "-a", "a-" and "a--b" do not.
     */
    private static final Pattern SLUG = Pattern.compile("^[a-z0-9]+(-[a-z0-9]+)*$");

    /**
     * Filled by the readers during build. parse hands these same lists to the ConfigResult, so a
     * loader serves a single parse only.
     */
    private final List<String> warnings = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final Map<?, ?> root;

    private ConfigLoader(Map<?, ?> root) {
        this.root = root;
    }

    /** Reads and parses a config file from disk, bounded to {@link #MAX_FILE_BYTES}. */
    static ConfigResult load(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            return parse(TextFiles.readUtf8(in, MAX_FILE_BYTES));
        } catch (IOException e) {
            // The reason goes into the result instead of being thrown, so a missing or unreadable
            // file gives a failed result.
            return ConfigResult.failed("cannot read " + file.getFileName() + ": " + e.getMessage());
        }
    }

    /** Parses YAML text; never throws. */
    static ConfigResult parse(String yaml) {
        Object loaded;
        try {
            loaded = SafeYaml.load(yaml);
        } catch (YAMLException e) {
            // Only the first line of the parser message is kept, so the reported error stays on
            // one line.
            return ConfigResult.failed("config.yml is not valid YAML: " + firstLine(e.getMessage()));
        }
        // An empty document loads as null and is treated as an empty map. Every setting then takes
        // its default, and the empty api-key and server-slug become errors.
        if (loaded != null && !(loaded instanceof Map)) {
            return ConfigResult.failed("config.yml must be a map of settings");
        }
        ConfigLoader loader = new ConfigLoader(loaded == null ? Collections.emptyMap() : (Map<?, ?>) loaded);
        RadarConfig config = loader.build();
        return new ConfigResult(config, loader.warnings, loader.errors);
    }

    /**
     * Each reader adds its own warnings or errors as it runs. The arguments are positional, so
     * their order must follow the RadarConfig constructor.
     */
    private RadarConfig build() {
        return new RadarConfig(
                apiUrl(),
                apiKey(),
                serverSlug(),
                bool("send-joins", true),
                bool("behind-proxy", false),
                pollInterval(),
                bool("offline-rewards", true),
                proxyRewards(),
                proxySecret(),
                rewards()
        );
    }

    private URI apiUrl() {
        String raw = Strings.strip(string("api-url", DEFAULT_API_URL));
        while (raw.endsWith("/")) {
            raw = raw.substring(0, raw.length() - 1);
        }
        try {
            return validApiUrl(new URI(raw));
        } catch (URISyntaxException e) {
            errors.add("api-url is not a valid URL");
            return URI.create(DEFAULT_API_URL);
        }
    }

    /**
     * The parser accepts almost anything URI-shaped, so this keeps the URL down to the plain
     * cases the plugin can work with: only https (http is allowed but warned about, for local
     * testing) and no user info, query or fragment. Userinfo in particular is rejected outright
     * because it is a classic smuggling trick: "https://api.solrirel.org@evil.example/x" reads
     * as a request to api.solrirel.org but actually points at evil.example.
     */
    private URI validApiUrl(URI uri) {
        // getHost is null when the URI has no server-based authority, for example a relative URI.
        // Those cases are rejected along with any user info, query or fragment.
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            errors.add("api-url must look like https://api.solrirel.org");
            return URI.create(DEFAULT_API_URL);
        }
        // A missing scheme becomes empty text and so fails the https check below.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("http")) {
            warnings.add("api-url uses plain http: the API key travels unencrypted."
                    + " Use https outside local testing.");
        } else if (!scheme.equals("https")) {
            errors.add("api-url must start with https://");
            return URI.create(DEFAULT_API_URL);
        }
        return uri;
    }

    /**
     * The key is returned even when it fails a check; the recorded error travels with it in the
     * result.
     */
    private String apiKey() {
        String key = Strings.strip(string("api-key", ""));
        if (key.isEmpty()) {
            errors.add("api-key is empty: create a key on the «API keys» tab of your server"
                    + " dashboard and paste it into " + ConfigFiles.CONFIG_NAME);
        } else if (!API_KEY.matcher(key).matches()) {
            errors.add("api-key does not look like a SolriRel key (rmc_ followed by 32 letters and digits)");
        }
        return key;
    }

    private String serverSlug() {
        // Lowercased before the checks, so "My-Server" is accepted and stored as "my-server".
        String slug = Strings.strip(string("server-slug", "")).toLowerCase(Locale.ROOT);
        if (slug.isEmpty()) {
            errors.add("server-slug is empty: use the last part of your server page address,"
                    + " solrirel.org/servers/<slug>");
        } else if (slug.length() < MIN_SLUG_LENGTH || slug.length() > MAX_SLUG_LENGTH
                || !SLUG.matcher(slug).matches()) {
            errors.add("server-slug may contain only latin letters, digits and single hyphens"
                    + " (" + MIN_SLUG_LENGTH + "-" + MAX_SLUG_LENGTH + " characters)");
        }
        return slug;
    }

    private Duration pollInterval() {
        int seconds = integer("vote-poll-interval", DEFAULT_POLL_SECONDS);
        if (seconds < MIN_POLL_SECONDS || seconds > MAX_POLL_SECONDS) {
            // Example: 10 becomes 30 and 7200 becomes 3600, and the warning names the value
            // actually used.
            int clamped = Math.max(MIN_POLL_SECONDS, Math.min(MAX_POLL_SECONDS, seconds));
            warnings.add("vote-poll-interval must be between " + MIN_POLL_SECONDS
                    + " and " + MAX_POLL_SECONDS + " seconds; using " + clamped);
            seconds = clamped;
        }
        return Duration.ofSeconds(seconds);
    }

    private ProxyRewards proxyRewards() {
        // The text is uppercased before valueOf, so any letter case of a constant name matches.
        // Anything else falls back to FORWARD with a warning.
        String raw = Strings.strip(string("proxy-rewards", "forward")).toUpperCase(Locale.ROOT);
        try {
            return ProxyRewards.valueOf(raw);
        } catch (IllegalArgumentException e) {
            warnings.add("proxy-rewards must be forward, commands or off; using forward");
            return ProxyRewards.FORWARD;
        }
    }

    /** The forwarding secret: blank is allowed (the setting stays off), a short one is not. */
    private String proxySecret() {
        String secret = Strings.strip(string("proxy-secret", ""));
        // A secret that is too short is replaced by blank rather than kept, so it behaves like an
        // empty one.
        if (!secret.isEmpty() && secret.length() < MIN_PROXY_SECRET_LENGTH) {
            warnings.add("proxy-secret must be at least " + MIN_PROXY_SECRET_LENGTH
                    + " characters; forwarded rewards stay off");
            return "";
        }
        return secret;
    }

    private RewardPlan rewards() {
        // The key is only reported, never read.
        if (root.containsKey("reward-tiers")) {
            warnings.add("reward-tiers is not a RadarLink setting; use vote-reward and streak-rewards");
        }
        // A missing or skipped vote reward reaches RewardPlan.of as null.
        return RewardPlan.of(voteReward().orElse(null), streakRewards());
    }

    private Optional<VoteReward> voteReward() {
        Object raw = root.get("vote-reward");
        if (raw == null) {
            return Optional.empty();
        }
        if (!(raw instanceof Map)) {
            warnings.add("vote-reward must have commands; skipped");
            return Optional.empty();
        }
        Map<?, ?> map = (Map<?, ?>) raw;
        List<String> commands = commands("vote-reward", map.get("commands"));
        if (commands.isEmpty()) {
            warnings.add("vote-reward: no commands; skipped");
            return Optional.empty();
        }
        return Optional.of(new VoteReward(commands, label("vote-reward", map.get("label"))));
    }

    private List<StreakReward> streakRewards() {
        String key = "streak-rewards";
        Object raw = root.get(key);
        if (raw == null) {
            return Collections.emptyList();
        }
        if (!(raw instanceof List)) {
            warnings.add(key + " must be a list; it is ignored");
            return Collections.emptyList();
        }
        List<?> items = (List<?>) raw;
        List<StreakReward> bonuses = new ArrayList<>();
        Set<Integer> streaks = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            // Positions in warnings count from 1, for example "streak-rewards #3".
            String where = key + " #" + (i + 1);
            Optional<StreakReward> bonus = streakReward(where, items.get(i));
            if (!bonus.isPresent()) {
                continue;
            }
            // Set.add returns false for a streak seen before. The first entry with a given streak
            // wins, and later ones are skipped with a warning.
            if (!streaks.add(bonus.get().streak())) {
                warnings.add(where + ": another bonus already uses streak "
                        + bonus.get().streak() + "; skipped");
                continue;
            }
            // Checked only after an entry has passed, so invalid and duplicate entries do not
            // count toward the limit. The warning appears only once a further valid entry exists
            // beyond MAX_STREAK_REWARDS.
            if (bonuses.size() == MAX_STREAK_REWARDS) {
                warnings.add(key + ": only the first " + MAX_STREAK_REWARDS + " entries are used");
                break;
            }
            bonuses.add(bonus.get());
        }
        return bonuses;
    }

    private Optional<StreakReward> streakReward(String where, Object raw) {
        if (!(raw instanceof Map)) {
            warnings.add(where + " must have streak and commands; skipped");
            return Optional.empty();
        }
        Map<?, ?> map = (Map<?, ?>) raw;
        Optional<Integer> streak = streakValue(map.get("streak"));
        if (!streak.isPresent()) {
            warnings.add(where + ": streak must be a whole number from 1 to " + MAX_STREAK + "; skipped");
            return Optional.empty();
        }
        // An empty result here means repeat-every was given but is invalid. repeatEvery has
        // already recorded that warning, so none is added here.
        Optional<Integer> repeatEvery = repeatEvery(where, map.get("repeat-every"));
        if (!repeatEvery.isPresent()) {
            return Optional.empty();
        }
        List<String> commands = commands(where, map.get("commands"));
        if (commands.isEmpty()) {
            warnings.add(where + ": no commands; skipped");
            return Optional.empty();
        }
        return Optional.of(new StreakReward(streak.get(), repeatEvery.get(), commands,
                label(where, map.get("label"))));
    }

    /** Absent or zero means a one-time bonus; a mistyped value skips the bonus. */
    private Optional<Integer> repeatEvery(String where, Object raw) {
        // Zero has to be caught here, because streakValue rejects it as below 1.
        if (raw == null || (isWholeNumber(raw) && ((Number) raw).longValue() == 0)) {
            return Optional.of(0);
        }
        Optional<Integer> every = streakValue(raw);
        if (!every.isPresent()) {
            warnings.add(where + ": repeat-every must be a whole number from 1 to "
                    + MAX_STREAK + "; skipped");
        }
        return every;
    }

    private static Optional<Integer> streakValue(Object raw) {
        // Only Integer and Long count, so a decimal such as 7.0 or the text "7" is refused.
        if (!isWholeNumber(raw)) {
            return Optional.empty();
        }
        long value = ((Number) raw).longValue();
        if (value < 1 || value > MAX_STREAK) {
            return Optional.empty();
        }
        // The cast cannot overflow, because the value is at most MAX_STREAK.
        return Optional.of((int) value);
    }

    private static boolean isWholeNumber(Object raw) {
        return raw instanceof Integer || raw instanceof Long;
    }

    /** Bounds each command and the number of commands in a single reward. */
    private List<String> commands(String where, Object raw) {
        List<String> commands = new ArrayList<>();
        // Through asList, a single string stands for a one-command list. Items that are not
        // strings, or are blank, are skipped without a warning.
        for (Object item : asList(raw)) {
            if (!(item instanceof String) || Strings.isBlank((String) item)) {
                continue;
            }
            // After stripping, one leading slash is dropped, so "/say hi" is stored as "say hi".
            // The length check below runs on this result.
            String command = withoutSlash(Strings.strip((String) item));
            if (command.length() > MAX_COMMAND_LENGTH || command.contains("\n") || command.contains("\r")) {
                warnings.add(where + ": a command longer than " + MAX_COMMAND_LENGTH
                        + " characters or with a line break was skipped");
                continue;
            }
            // The cap is checked only for a command that passed the checks above, and the loop
            // stops at the first command beyond MAX_COMMANDS.
            if (commands.size() == MAX_COMMANDS) {
                warnings.add(where + ": only the first " + MAX_COMMANDS + " commands are used");
                break;
            }
            commands.add(command);
        }
        return commands;
    }

    private static List<?> asList(Object raw) {
        if (raw instanceof List) {
            return (List<?>) raw;
        }
        // A scalar becomes a one-element list, and null becomes an empty list.
        return raw == null ? Collections.emptyList() : Collections.<Object>singletonList(raw);
    }

    private static String withoutSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /**
     * Returns the label safe to show, or null. Like a command, a label is something an admin
     * typed: hidden characters are dropped, every run of whitespace becomes one space and the
     * text is cut by character, so one label can neither break the message nor hide part of it.
     */
    private String label(String where, Object raw) {
        if (!(raw instanceof String) || Strings.isBlank((String) raw)) {
            return null;
        }
        // The label is cleaned before it is measured, so dropped characters and collapsed
        // whitespace do not count toward the limit.
        String label = singleLine((String) raw);
        if (label.isEmpty()) {
            return null;
        }
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once. offsetByCodePoints cuts on a code point boundary, never inside a surrogate
        // pair, and strip removes a space the cut may leave at the end.
        if (label.codePointCount(0, label.length()) > MAX_LABEL_LENGTH) {
            warnings.add(where + ": label is longer than " + MAX_LABEL_LENGTH + " characters and was cut");
            label = Strings.strip(label.substring(0, label.offsetByCodePoints(0, MAX_LABEL_LENGTH)));
        }
        return label;
    }

    /**
     * Renders admin text inert on one line: runs of whitespace and line separators become
     * single spaces, control and invisible characters vanish, and leading gaps are dropped.
     */
    static String singleLine(String raw) {
        StringBuilder out = new StringBuilder();
        // gap records whitespace seen since the last kept character. A space is written only in
        // front of the next kept character, so trailing whitespace never appears. Example: "  a
        // \n\t b  " gives "a b".
        boolean gap = false;
        int i = 0;
        while (i < raw.length()) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            // The gap check runs before the drop check, so control characters that count as
            // whitespace, such as tab and newline, become a space instead of vanishing.
            if (isGap(cp)) {
                gap = true;
                continue;
            }
            // A dropped character leaves gap as it was, so a control character between two spaces
            // still yields a single space.
            if (isDropped(cp)) {
                continue;
            }
            // The empty-output test keeps leading whitespace from producing a space.
            if (gap && out.length() > 0) {
                out.append(' ');
            }
            gap = false;
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    private static boolean isGap(int cp) {
        return Character.isWhitespace(cp) || Character.isSpaceChar(cp)
                || cp == 0x85 || cp == 0x2028 || cp == 0x2029;
    }

    /** Control characters, bidirectional marks and lone surrogates. */
    private static boolean isDropped(int cp) {
        return Character.isISOControl(cp)
                || cp >= 0x202A && cp <= 0x202E
                || cp >= 0x2066 && cp <= 0x2069
                || cp >= 0xD800 && cp <= 0xDFFF;
    }

    private String string(String key, String fallback) {
        Object value = root.get(key);
        if (value == null) {
            return fallback;
        }
        // Numbers and booleans are taken as text through toString, so an unquoted 123 reads as
        // "123". Maps and lists fall back to the default with a warning.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        warnings.add(key + " must be text; using the default");
        return fallback;
    }

    private boolean bool(String key, boolean fallback) {
        Object value = root.get(key);
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && isBooleanText((String) value)) {
            return Boolean.parseBoolean((String) value);
        }
        warnings.add(key + " must be true or false; using " + fallback);
        return fallback;
    }

    /** Only the words true and false, in any case, so text like "yes" cannot flip a setting. */
    private static boolean isBooleanText(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
    }

    private int integer(String key, int fallback) {
        Object value = root.get(key);
        if (value == null) {
            return fallback;
        }
        if (isWholeNumber(value)) {
            long number = ((Number) value).longValue();
            // Values outside the int range are clamped: a Long of 10000000000 becomes
            // Integer.MAX_VALUE. For vote-poll-interval, pollInterval then clamps that result
            // again to MAX_POLL_SECONDS.
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number));
        }
        warnings.add(key + " must be a whole number; using " + fallback);
        return fallback;
    }

    private static String firstLine(String message) {
        // A null message gives empty text.
        if (message == null) {
            return "";
        }
        int newline = message.indexOf('\n');
        return newline < 0 ? message : message.substring(0, newline);
    }
}
