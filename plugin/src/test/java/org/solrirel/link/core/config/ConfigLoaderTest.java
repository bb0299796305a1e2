/*
 * The rules by which config.yml becomes a RadarConfig: which values are errors, which fall back
 * with a warning, and how rewards are read entry by entry.
 */
package org.solrirel.link.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solrirel.link.core.rewards.StreakReward;

/**
 * Each test feeds YAML text to ConfigLoader.parse and inspects the ConfigResult: usable(),
 * errors(), warnings() and the parsed config().
 */
class ConfigLoaderTest {

    /**
     * The two settings every test needs. Later settings are appended after it, so repeating one of
     * its keys makes a duplicate key (see the server-slug case below).
     */
    private static final String VALID = "api-key: rmc_0123456789abcdefghijklmnopqrstuv\nserver-slug: My-Server\n";

    @Test
    void credentialsAndUrlAreErrorsThatKeepTheConfigUnusable() {
        // The parsed config drops the trailing slash of api-url and lowercases the slug, so
        // "My-Server" becomes "my-server".
        ConfigResult good = ConfigLoader.parse(VALID + "api-url: https://api.example.org/\n");
        assertTrue(good.usable(), good.errors().toString());
        assertEquals("my-server", good.config().serverSlug());
        assertEquals("https://api.example.org", good.config().apiUrl().toString());

        // Each of these values is an error rather than a warning, so the result is not usable. The
        // helper matches the error text by prefix.
        assertErrors("api-key: rmc_short\nserver-slug: ok-slug\n", "api-key does not look like a SolriRel key");
        assertErrors("api-key: rmc_0123456789abcdefghijklmnopqrstuv\nserver-slug: a--b\n", "server-slug may contain only");
        // A URL carrying an "@" part before the host is refused as an error.
        assertErrors(VALID + "api-url: https://api.solrirel.org@evil.example/\n", "api-url must look like");
        assertErrors(VALID + "api-url: ftp://api.solrirel.org\n", "api-url must start with https://");
    }

    @Test
    void badValuesFallBackWithAWarning() {
        // The plain http URL here is only warned about; the result stays usable. Values fall back
        // as follows: an interval of 7200 becomes 3600, a too-short proxy-secret becomes empty, an
        // unknown proxy-rewards becomes FORWARD, and the quoted "yes" for send-joins warns but
        // leaves true.
        ConfigResult result = ConfigLoader.parse(VALID + "api-url: http://127.0.0.1:1\nvote-poll-interval: 7200\n"
                + "proxy-secret: short\nproxy-rewards: sometimes\nsend-joins: \"yes\"\n");
        assertTrue(result.usable());
        RadarConfig config = result.config();
        assertEquals(Duration.ofSeconds(3600), config.votePollInterval());
        assertEquals("", config.proxySecret());
        assertEquals(ProxyRewards.FORWARD, config.proxyRewards());
        assertTrue(config.sendJoins());
        assertWarned(result, "plain http", "using 3600", "proxy-secret must be at least 16",
                "proxy-rewards must be forward, commands or off", "send-joins must be true or false");
    }

    @Test
    void rewardsAreCheckedEntryByEntry() {
        // The label is trimmed, and its line break and escaped format character collapse into one
        // space. In commands, the leading slash of "/say hi" is removed, while the blank entry and
        // the number 5 are dropped. Of the five bonuses, the duplicate streak 7, the non-numeric
        // repeat-every and streak 0 are each dropped with a warning. The last bonus is kept even
        // though its commands are a single string.
        ConfigResult result = ConfigLoader.parse(VALID
                + "vote-reward:\n  label: \"  Daily\\n\\u202Ereward \"\n  commands: [\"/say hi\", \"  \", 5]\n"
                + "streak-rewards:\n"
                + "  - {streak: 7, commands: [a]}\n"
                + "  - {streak: 7, commands: [b]}\n"
                + "  - {streak: 3, repeat-every: x, commands: [c]}\n"
                + "  - {streak: 0, commands: [d]}\n"
                + "  - {streak: 30, repeat-every: 0, commands: \"e\"}\n"
                + "reward-tiers: []\n");
        assertTrue(result.usable());
        assertEquals(Arrays.asList("say hi"), result.config().rewards().voteReward().get().commands());
        assertEquals("Daily reward", result.config().rewards().voteReward().get().label());
        List<StreakReward> bonuses = result.config().rewards().streakRewards();
        // The survivors are entry #1 (streak 7) and entry #5 (streak 30), in file order.
        assertEquals(2, bonuses.size());
        assertEquals(Arrays.asList("a"), bonuses.get(0).commands());
        // This is the streak-30 bonus; repeat-every 0 means it does not repeat.
        assertFalse(bonuses.get(1).repeats());
        assertWarned(result, "streak-rewards #2: another bonus already uses streak 7",
                "streak-rewards #3: repeat-every must be a whole number", "streak-rewards #4: streak must be",
                "reward-tiers is not a RadarLink setting");
    }

    @Test
    void unreadableYamlIsAFailedResult() {
        // A syntax error, a top-level list and a duplicate key each give an unusable result.
        assertErrors("api-key: [unclosed\n", "config.yml is not valid YAML");
        assertErrors("- a list\n", "config.yml must be a map of settings");
        // The duplicate server-slug is reported as invalid YAML, so the parser refuses repeated
        // keys instead of letting the last one win.
        assertErrors(VALID + "server-slug: twice\n", "config.yml is not valid YAML");
        assertFalse(ConfigLoader.parse("- a list\n").usable());
    }

    /**
     * Passes only if the result is unusable and some error starts with the given text. On failure,
     * it prints every error.
     */
    private static void assertErrors(String yaml, String error) {
        ConfigResult result = ConfigLoader.parse(yaml);
        assertFalse(result.usable());
        assertTrue(result.errors().stream().anyMatch(e -> e.startsWith(error)), result.errors().toString());
    }

    /**
     * Each fragment must occur somewhere inside some warning, in any order. Extra warnings do not
     * fail the check.
     */
    private static void assertWarned(ConfigResult result, String... warnings) {
        for (String warning : warnings) {
            assertTrue(result.warnings().stream().anyMatch(w -> w.contains(warning)), warning + " in " + result.warnings());
        }
    }
}
