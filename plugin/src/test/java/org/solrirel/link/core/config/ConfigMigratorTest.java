/*
 * The rules of moving an old config.yml to format 2 on the bundled template.
 */
package org.solrirel.link.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * ConfigMigrator.migrate takes the user's old text and the bundled template, and returns a
 * Migration only when it rewrote something.
 */
class ConfigMigratorTest {

    @Test
    void aCurrentOrUnreadableFileIsLeftAlone() throws IOException {
        // A file already at version 2 yields empty, and so does text that is not valid YAML.
        // Either way, the caller has nothing to write.
        assertFalse(ConfigMigrator.migrate("config-version: 2\napi-key: x\n", template()).isPresent());
        assertFalse(ConfigMigrator.migrate("api-key: [\n", template()).isPresent());
    }

    @Test
    void ownValuesAndUnknownKeysStayWhileTiersYieldToSetRewards() throws IOException {
        // This text has no config-version, so it counts as version 1. It sets vote-reward together
        // with the older reward-tiers list; since the new settings are present, the tiers are
        // discarded.
        Optional<ConfigMigrator.Migration> migration = ConfigMigrator.migrate(
                "send-joins: false\nvote-reward:\n  commands: [\"say kept\"]\n"
                        + "reward-tiers:\n  - {streak: 1, commands: [\"say dropped\"]}\n\n# mine\nmy-key: 1\n",
                template());
        assertTrue(migration.isPresent());
        String text = migration.get().text();
        assertEquals(1, migration.get().fromVersion());
        // The output is built on the template, starting with its header comment, and gains
        // config-version 2 along with the user's own value for send-joins.
        assertTrue(text.startsWith("# RadarLink settings"));
        assertTrue(text.contains("config-version: 2\n"));
        assertTrue(text.contains("send-joins: false\n"));
        assertTrue(text.contains("say kept") && !text.contains("say dropped") && !text.contains("reward-tiers"));
        // An unknown key is carried over to the end together with the comment line above it.
        assertTrue(text.endsWith("# mine\nmy-key: 1\n"));
        assertTrue(migration.get().notes().get(0).contains("vote-reward and streak-rewards were already set"));
        // The migrated text loads with no warnings at all, so nothing obsolete survives.
        assertTrue(ConfigLoader.parse(text).warnings().isEmpty());
    }

    private static String template() throws IOException {
        // getResourceAsStream returns null when the resource is missing, which would fail here
        // with a NullPointerException.
        try (InputStream in = ConfigMigratorTest.class.getResourceAsStream("/radarlink-default-config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
