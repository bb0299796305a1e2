/*
 * Owns the single optional RadarCore behind the loader adapters' start, stop, reload and command
 * handling. start loads the config and, only when it is usable, builds the core through the
 * supplied starter function. stop clears the field before stopping the old core, and reload chains
 * the two and then reads the field to pick its reply. The field is volatile, so core(), status()
 * and reloadReply() can read it without the lock that start and stop hold.
 */
package org.solrirel.link.core;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.solrirel.link.core.config.ConfigFiles;
import org.solrirel.link.core.config.ConfigResult;
import org.solrirel.link.core.config.RadarConfig;

/**
 * Starting, stopping and reloading the bridge, shared by the loader adapters.
 *
 * <p>An unusable config leaves the plugin idle rather than loaded, so the core is
 * optional and everything that touches it reads it back through {@link #core()}.
 */
public final class CoreLifecycle {

    /** Grants the status and reload subcommands. */
    public static final String PERMISSION = "radarlink.admin";

    /** The command to type on the proxy. */
    public static final String PROXY_COMMAND = "radarlinkproxy";

    /** A second name for {@link #PROXY_COMMAND}. */
    public static final String PROXY_ALIAS = "rlinkproxy";

    /**
     * Subcommand names, compared against the lowercased first argument that action returns.
     */
    public static final String STATUS = "status";
    public static final String RELOAD = "reload";

    /** The subcommands TAB completion offers. */
    public static final List<String> ACTIONS = Collections.unmodifiableList(Arrays.asList(STATUS, RELOAD));

    private final RadarLogger log;
    private final Path dataDirectory;
    private final String command;
    private final Function<RadarConfig, RadarCore> starter;

    /**
     * Null while idle; written only inside the synchronized start and stop, and read without
     * locking everywhere else.
     */
    private volatile RadarCore core;

    public CoreLifecycle(
            RadarLogger log,
            Path dataDirectory,
            String command,
            Function<RadarConfig, RadarCore> starter) {
        this.log = log;
        this.dataDirectory = dataDirectory;
        this.command = command;
        this.starter = starter;
    }

    /** The subcommand named by {@code args}, lowercased; no arguments means {@code status}. */
    public static String action(String[] args) {
        // For example, args {"RELOAD", "x"} yields "reload" and the extra argument is ignored.
        // Locale.ROOT keeps the lowercasing independent of the server locale.
        return args.length == 0 ? STATUS : args[0].toLowerCase(Locale.ROOT);
    }

    /** Loads the config and starts the core. An unusable config leaves it stopped. */
    public synchronized void start() {
        ConfigResult result = ConfigFiles.loadOrCreate(dataDirectory, log);
        if (!result.usable()) {
            log.warn("RadarLink is idle until config.yml is fixed");
            return;
        }
        // The starter decides what building and starting the core involves; its result becomes
        // visible to core() and status() through the volatile field.
        core = starter.apply(result.config());
    }

    /** Stops the core; safe when never started. */
    public synchronized void stop() {
        RadarCore current = core;
        // Clearing the field before stopping means readers see an idle lifecycle instead of a core
        // that is shutting down.
        core = null;
        if (current != null) current.stop();
    }

    /** The running core, or empty while a bad config has it idle. */
    public Optional<RadarCore> core() {
        return Optional.ofNullable(core);
    }

    /** Reloads the config and returns the reply to show the sender. */
    public String reload() {
        // Stopping first makes the old core finish its shutdown before the new config is read.
        stop();
        start();
        return reloadReply();
    }

    /** The reply to show after {@link #reload()}, naming the config when it is still idle. */
    public String reloadReply() {
        return core == null
                ? "RadarLink: config.yml has errors, see the console"
                : "RadarLink: reloaded";
    }

    /** The status lines, or a hint that the core is idle when it is. */
    public List<String> status() {
        // Copied to a local so the null check and the status call use the same core, even if a
        // reload replaces it in between.
        RadarCore current = core;
        if (current == null) {
            return Collections.singletonList("RadarLink is not connected: fix config.yml"
                    + " and run /" + command + " reload");
        }
        return current.status();
    }
}
