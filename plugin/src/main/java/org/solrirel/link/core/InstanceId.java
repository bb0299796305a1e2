/*
 * Reads the persisted instance UUID from the data directory. When the file is missing, unreadable
 * or not a valid UUID, it creates and stores a new random one instead. A failed write is only
 * logged, so that run still gets an id, but the next start generates another.
 */
package org.solrirel.link.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.solrirel.link.core.io.TextFiles;
import org.solrirel.link.core.text.Strings;

/** The UUID this installation reports as its {@code instance_id}, kept across restarts. */
final class InstanceId {

    /** Where the UUID is kept, in the plugin's data directory. */
    static final String FILE_NAME = "instance-id";

    private InstanceId() {}

    static String load(Path dataDirectory, RadarLogger log) {
        Path file = dataDirectory.resolve(FILE_NAME);
        try {
            if (Files.exists(file)) {
                // Parsing and printing through UUID normalizes the text; for example, uppercase
                // hex in the file comes back lowercase.
                return UUID.fromString(Strings.strip(TextFiles.readUtf8(file))).toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            log.warn("The instance id file is unreadable; creating a new one");
        }
        String id = UUID.randomUUID().toString();
        try {
            Files.createDirectories(dataDirectory);
            TextFiles.writeUtf8(file, id + '\n');
        } catch (IOException e) {
            log.error("Cannot save the instance id", e);
        }
        return id;
    }
}
