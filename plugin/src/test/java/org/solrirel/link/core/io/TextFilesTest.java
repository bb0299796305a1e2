/*
 * The bounded read and the atomic write that the config, the store and the API replies rely on.
 */
package org.solrirel.link.core.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * These tests check TextFiles.readUtf8 with a byte limit, and the plain and atomic writes against
 * a temporary directory.
 */
class TextFilesTest {

    @Test
    void aReadPastTheLimitFailsInsteadOfCutting() throws IOException {
        // The limit is inclusive: exactly 4 bytes with limit 4 reads fine, while 5 bytes throws
        // instead of returning a truncated "abcd".
        assertEquals("abcd", TextFiles.readUtf8(new ByteArrayInputStream("abcd".getBytes()), 4));
        assertThrows(IOException.class, () -> TextFiles.readUtf8(new ByteArrayInputStream("abcde".getBytes()), 4));
    }

    @Test
    void anAtomicWriteReplacesTheFileAndLeavesNothingElse(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("rewards.json");
        TextFiles.writeUtf8(file, "old");
        // The check-mark character makes the round trip depend on UTF-8 encoding.
        TextFiles.writeUtf8Atomically(file, "new ✓");
        assertEquals("new ✓", TextFiles.readUtf8(file));
        // Only the target file is left in the directory, so no temporary file survives the atomic
        // write. Files.list holds the directory open until closed, hence the try block.
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }
}
