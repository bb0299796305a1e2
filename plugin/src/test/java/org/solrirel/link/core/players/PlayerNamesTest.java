/*
 * How a vote's nick is tied to a player online, and which nicks may go into a command.
 */
package org.solrirel.link.core.players;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Covers PlayerNames.matches, OnlinePlayers lookups, and which vote nicks are allowed.
 */
class PlayerNamesTest {

    @Test
    void nicksMatchWithoutCaseAndUnderTheFloodgatePrefix() {
        // The arguments are the vote nick, the online name and the Floodgate prefix. Case is
        // ignored, and a matching prefix may precede the name. A prefix is not skipped when none
        // is configured, and it never allows extra trailing characters.
        assertTrue(PlayerNames.matches("steve", "Steve", ""));
        assertTrue(PlayerNames.matches("Alex", ".alex", "."));
        assertFalse(PlayerNames.matches("Alex", ".Alex", ""));
        assertFalse(PlayerNames.matches("Alex", "Alexa", "."));

        // The supplier gives "." as the prefix.
        OnlinePlayers online = new OnlinePlayers(() -> ".");
        online.joined("Steve");
        online.joined(".Alex");
        online.joined(".Steve");
        // The plain "Steve" wins over ".Steve" even though both are online and both match.
        assertEquals(Optional.of("Steve"), online.find("STEVE"));
        assertEquals(Optional.of(".Alex"), online.find("alex"));
        // Leaving also ignores case. Once "Steve" is gone, the prefixed ".Steve" becomes the
        // match.
        online.left("steve");
        assertEquals(Optional.of(".Steve"), online.find("Steve"));
        assertEquals(Optional.empty(), online.find("Notch"));
    }

    @Test
    void onlyPlainMinecraftNamesAreValidVoteNicks() {
        // The cases show that 16 characters are accepted but 17 are not. Empty text, spaces and
        // semicolons, an accented letter, and null are all rejected.
        assertTrue(PlayerNames.isValidVoteNick("Steve_1"));
        assertTrue(PlayerNames.isValidVoteNick("a234567890123456"));
        assertFalse(PlayerNames.isValidVoteNick("a2345678901234567"));
        assertFalse(PlayerNames.isValidVoteNick(""));
        assertFalse(PlayerNames.isValidVoteNick("Steve; op Steve"));
        assertFalse(PlayerNames.isValidVoteNick("Stéve"));
        assertFalse(PlayerNames.isValidVoteNick(null));
    }
}
