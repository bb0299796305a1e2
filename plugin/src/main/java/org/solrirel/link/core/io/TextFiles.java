/*
 * Reads and writes UTF-8 text files for the config, the instance id, the reward store and API
 * replies. A bounded read fails rather than cutting the text, and the atomic write goes through a
 * temporary file in the same folder that is then moved over the target.
 */
package org.solrirel.link.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** UTF-8 text file helpers. */
public final class TextFiles {

    private TextFiles() {
    }

    public static String readUtf8(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Reads the whole stream; more than {@code maxBytes} bytes is an IOException. */
    public static String readUtf8(InputStream in, int maxBytes) throws IOException {
        byte[] bytes = in.readNBytes(maxBytes);
        if (in.read() != -1) {
            throw new IOException("more than " + maxBytes + " bytes");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeUtf8(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the text so that the file holds either its old or its new text, never a part. */
    public static void writeUtf8Atomically(Path file, String text) throws IOException {
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName().toString(), ".tmp");
        try {
            writeUtf8(temp, text);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
