/*
 * Decides whether a config.yml is at an older format and, if it is, builds the replacement text
 * and log notes without touching disk. migrate parses both the maintainer's text and the bundled
 * defaults as YAML maps. It runs every Step that applies to the file's version into a shared
 * Rewrite, then lays out both texts as ConfigTemplate blocks, which rebuild merges key by key. A
 * parse failure or a file already at the current version gives an empty result, and ConfigFiles
 * then loads the file unchanged.
 */
package org.solrirel.link.core.config;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solrirel.link.lib.snakeyaml.error.YAMLException;

/**
 * Moves an older config.yml to the current format on top of the latest template, keeping
 * the maintainer's values and any settings only the maintainer wrote.
 */
final class ConfigMigrator {

    static final String VERSION_KEY = "config-version";
    static final int CURRENT_VERSION = 2;

    /** Version assumed for a config without a config-version marker. */
    private static final int UNVERSIONED = 1;

    /** Steps that reshape settings, applied to a config at or below each step's version. */
    private static final List<Step> STEPS = Collections.singletonList(new RewardTiersStep());

    /** What the steps change: new bodies by key, keys to drop, and notes for the log. */
    static final class Rewrite {
        /**
         * A body listed here replaces the maintainer's block for that key, and also keeps the key
         * out of the new-settings note.
         */
        final Map<String, List<String>> bodies = new HashMap<>();
        /**
         * Only the maintainer's extra keys are dropped through this set; a key that the template
         * also has stays in the output.
         */
        final Set<String> removed = new HashSet<>();
        final List<String> notes = new ArrayList<>();
    }

    interface Step {
        /** The version this step migrates from. */
        int from();

        void apply(Map<?, ?> root, Rewrite rewrite);
    }

    /** A migrated file, to be written over the original once a backup copy exists. */
    static final class Migration {
        private final int fromVersion;
        private final String text;
        private final List<String> notes;

        Migration(int fromVersion, String text, List<String> notes) {
            this.fromVersion = fromVersion;
            this.text = text;
            // The notes are copied into an unmodifiable list, so anything added to the Rewrite's
            // list afterwards does not show up here.
            this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        }

        int fromVersion() {
            return fromVersion;
        }

        String text() {
            return text;
        }

        List<String> notes() {
            return notes;
        }
    }

    private ConfigMigrator() {
    }

    /**
     * Returns a migrated file when the text is at an older format and can be migrated.
     * Anything else stays untouched: an empty result means "load it as it is".
     */
    static Optional<Migration> migrate(String text, String defaults) {
        Optional<Map<?, ?>> root = load(text);
        Optional<Map<?, ?>> defaultRoot = load(defaults);
        // If either text is not a YAML map, nothing is migrated.
        if (!root.isPresent() || !defaultRoot.isPresent()) {
            return Optional.empty();
        }
        int version = version(root.get());
        // A file already at CURRENT_VERSION, or at a later version, is left as it is.
        if (version >= CURRENT_VERSION) {
            return Optional.empty();
        }

        Rewrite rewrite = new Rewrite();
        for (Step step : STEPS) {
            // A step runs when the file's version is at or below the step's from(). For an
            // unversioned file, version 1, every step with from() of 1 or more applies.
            if (step.from() >= version) {
                step.apply(root.get(), rewrite);
            }
        }
        // Each text is used twice: as a map, which decides whether values differ, and as blocks,
        // which supply the lines that are copied out.
        String rebuilt = rebuild(ConfigTemplate.parse(text), ConfigTemplate.parse(defaults),
                root.get(), defaultRoot.get(), rewrite);
        return Optional.of(new Migration(version, rebuilt, rewrite.notes));
    }

    /**
     * Rebuilds the file as the latest template plus the maintainer's values: the template's
     * explanation at its place, the maintainer's body where the value differs or a step
     * reshaped it, and at the end whatever only the maintainer wrote.
     */
    private static String rebuild(ConfigTemplate own, ConfigTemplate template,
            Map<?, ?> root, Map<?, ?> defaults, Rewrite rewrite) {
        List<Map.Entry<String, ConfigTemplate.Block>> out = new ArrayList<>();
        List<String> added = new ArrayList<>();
        // Template keys come first, each with the template's comments, plus the maintainer's body
        // when ownBody finds one worth keeping.
        for (Map.Entry<String, ConfigTemplate.Block> entry : template.blocks.entrySet()) {
            String key = entry.getKey();
            List<String> body = ownBody(key, own, root, defaults, rewrite)
                    .orElse(entry.getValue().body);
            // A key counts as new only when the maintainer's file lacks it and no step supplied a
            // body. config-version is never reported.
            if (!key.equals(VERSION_KEY) && !own.blocks.containsKey(key)
                    && !rewrite.bodies.containsKey(key)) {
                added.add(key);
            }
            out.add(block(key, entry.getValue().comments, body));
        }
        // Keys the template does not know are appended whole, with their comments, unless a step
        // removed them.
        for (Map.Entry<String, ConfigTemplate.Block> entry : own.blocks.entrySet()) {
            if (!template.blocks.containsKey(entry.getKey())
                    && !rewrite.removed.contains(entry.getKey())) {
                out.add(entry);
            }
        }
        if (!added.isEmpty()) {
            rewrite.notes.add("new settings with default values: " + String.join(", ", added));
        }
        return ConfigTemplate.render(template.header, out);
    }

    /** The maintainer's body for a key, if anything there is worth keeping over the template's. */
    private static Optional<List<String>> ownBody(String key, ConfigTemplate own,
            Map<?, ?> root, Map<?, ?> defaults, Rewrite rewrite) {
        // A step's body wins even when the maintainer's value equals the default.
        if (rewrite.bodies.containsKey(key)) {
            return Optional.of(rewrite.bodies.get(key));
        }
        // config-version always takes the template's body, so the rebuilt file carries the
        // template's marker.
        if (key.equals(VERSION_KEY) || !own.blocks.containsKey(key)) {
            return Optional.empty();
        }
        // Example: if send-joins is true in both maps, the template's body is kept; if the
        // maintainer set it to false, the maintainer's lines are kept.
        return sameValue(root.get(key), defaults.get(key))
                ? Optional.empty() : Optional.of(own.blocks.get(key).body);
    }

    /**
     * Whether the maintainer's value is the template's: identical, or both absent or empty.
     * Such values keep the template's body, which is what a freshly installed file carries anyway.
     */
    private static boolean sameValue(Object own, Object defaults) {
        // Example: an empty list on one side and a missing key on the other count as the same
        // value, so no maintainer body is kept.
        return Objects.equals(own, defaults) || !present(own) && !present(defaults);
    }

    /** Empty maps and lists count as absent. */
    static boolean present(Object raw) {
        if (raw instanceof Map) {
            return !((Map<?, ?>) raw).isEmpty();
        }
        return raw instanceof List ? !((List<?>) raw).isEmpty() : raw != null;
    }

    private static Map.Entry<String, ConfigTemplate.Block> block(
            String key, List<String> comments, List<String> body) {
        return new AbstractMap.SimpleImmutableEntry<>(
                key, new ConfigTemplate.Block(comments, body));
    }

    private static int version(Map<?, ?> root) {
        Object raw = root.get(VERSION_KEY);
        // A marker that is not an Integer, such as the text "2", counts as unversioned.
        return raw instanceof Integer ? (Integer) raw : UNVERSIONED;
    }

    private static Optional<Map<?, ?>> load(String yaml) {
        try {
            Object loaded = SafeYaml.load(yaml);
            if (loaded == null) {
                // An empty document counts as an empty map, so it is migrated as version 1.
                return Optional.of(Collections.emptyMap());
            }
            return loaded instanceof Map ? Optional.of((Map<?, ?>) loaded) : Optional.empty();
        } catch (YAMLException e) {
            return Optional.empty();
        }
    }

    /** A double-quoted YAML scalar with quotes, backslashes, newlines and tabs escaped. */
    static String quote(String value) {
        // Example: the text a"b becomes "a\"b", surrounding quotes included.
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
