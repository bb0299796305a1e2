/*
 * The outcome of reading config.yml: the config, when one could be built, with the warnings and
 * errors found on the way. ConfigFiles logs both lists and CoreLifecycle starts only a usable one.
 */
package org.solrirel.link.core.config;

import java.util.Collections;
import java.util.List;

/** A loaded config with its warnings and errors. */
public final class ConfigResult {

    private final RadarConfig config;
    private final List<String> warnings;
    private final List<String> errors;

    public ConfigResult(RadarConfig config, List<String> warnings, List<String> errors) {
        this.config = config;
        this.warnings = Collections.unmodifiableList(warnings);
        this.errors = Collections.unmodifiableList(errors);
    }

    /** A file that could not be read at all: no config and the one reason. */
    public static ConfigResult failed(String reason) {
        return new ConfigResult(null, Collections.emptyList(), Collections.singletonList(reason));
    }

    /** Whether the config can be started: it exists and has no errors. */
    public boolean usable() {
        return config != null && errors.isEmpty();
    }

    public RadarConfig config() {
        return config;
    }

    public List<String> warnings() {
        return warnings;
    }

    public List<String> errors() {
        return errors;
    }
}
