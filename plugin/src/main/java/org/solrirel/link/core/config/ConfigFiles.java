/*
 * Resolves config.yml inside the data folder and makes sure a file is there before loading it. A
 * missing file is written from the bundled default resource. An existing one is first passed to
 * ConfigMigrator, and when a migration comes back it is backed up and overwritten. In both cases
 * ConfigLoader then parses the file, and each of its warnings and errors goes to the log with the
 * file name in front, so callers only handle the returned ConfigResult.
 */
package org.solrirel.link.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.io.TextFiles;

/** Reads config.yml from a data folder, creating it with defaults on first run. */
public final class ConfigFiles {
    /** Name of the config file in the data folder. */
    public static final String CONFIG_NAME = "config.yml";
    private static final String DEFAULT_RESOURCE = "/radarlink-default-config.yml";
    private static final int MAX_DEFAULT_BYTES = 64 * 1024;

    private ConfigFiles() {
    }

    /**
     * Failures in create or migrate are only logged, so the load below always runs. If creating
     * the file failed, ConfigLoader reports the unreadable file as an error in the result.
     */
    public static ConfigResult loadOrCreate(Path dataDirectory, RadarLogger log) {
        Path file = dataDirectory.resolve(CONFIG_NAME);
        if (Files.exists(file)) {
            migrate(dataDirectory, file, log);
        } else {
            create(dataDirectory, file, log);
        }
        ConfigResult result = ConfigLoader.load(file);
        result.warnings().forEach(warning -> log.warn(CONFIG_NAME + ": " + warning));
        result.errors().forEach(error -> log.error(CONFIG_NAME + ": " + error));
        return result;
    }

    private static void create(Path dataDirectory, Path file, RadarLogger log) {
        try {
            Files.createDirectories(dataDirectory);
            // The text comes from the jar resource; if that resource is missing, defaults throws
            // IOException here and no file is written.
            TextFiles.writeUtf8(file, defaults());
            log.info("Created " + CONFIG_NAME + ": paste your API key and server slug into it,"
                    + " then restart or run /radarlink reload (/radarlinkproxy reload on a proxy)");
        } catch (IOException e) {
            log.error("Cannot create " + CONFIG_NAME, e);
        }
    }

    /**
     * Moves an unversioned config to the current format. The old file is kept as a copy next
     * to it before anything is written, and a file that cannot be migrated is only read.
     */
    private static void migrate(Path dataDirectory, Path file, RadarLogger log) {
        try {
            Optional<ConfigMigrator.Migration> migration =
                    ConfigMigrator.migrate(TextFiles.readUtf8(file), defaults());
            if (migration.isPresent()) {
                write(dataDirectory, file, migration.get(), log);
            }
        } catch (IOException e) {
            log.warn("Cannot update " + CONFIG_NAME + " to format 2 ("
                    + e.getMessage() + "); it is read as it is");
        }
    }

    private static void write(Path dataDirectory, Path file,
            ConfigMigrator.Migration migration, RadarLogger log) throws IOException {
        // The backup name carries the old version: fromVersion 1 gives config.yml.v1.bak. An
        // earlier backup from the same version is replaced.
        String backup = CONFIG_NAME + ".v" + migration.fromVersion() + ".bak";
        // The copy comes first, so if it throws IOException the method stops before the original
        // file is rewritten.
        Files.copy(file, dataDirectory.resolve(backup), StandardCopyOption.REPLACE_EXISTING);
        TextFiles.writeUtf8Atomically(file, migration.text());
        log.info("Updated " + CONFIG_NAME + " to format 2; the old copy is " + backup);
        migration.notes().forEach(note -> log.info(CONFIG_NAME + ": " + note));
    }

    private static String defaults() throws IOException {
        try (InputStream in = ConfigFiles.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                throw new IOException("default config missing from the jar");
            }
            // The read is bounded by MAX_DEFAULT_BYTES, which is 64 * 1024.
            return TextFiles.readUtf8(in, MAX_DEFAULT_BYTES);
        }
    }
}
