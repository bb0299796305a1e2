/*
 * The rules that tie the nick on a vote to a player's name: case does not count, and a Bedrock
 * player is known under the Floodgate prefix followed by the nick. A nick goes into console
 * commands, so only a plain Minecraft name is accepted.
 */
package org.solrirel.link.core.players;

import java.util.regex.Pattern;

/** Matching vote nicks to player names. */
public final class PlayerNames {

    /** Letters, digits and underscores, as long as a Minecraft name at most. */
    private static final Pattern VOTE_NICK = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    private PlayerNames() {
    }

    /** Whether the player {@code name} is the voter {@code nick}, directly or under the prefix. */
    public static boolean matches(String nick, String name, String prefix) {
        return name.equalsIgnoreCase(nick) || name.equalsIgnoreCase(prefix + nick);
    }

    /** Whether the nick can safely be put into a console command. */
    public static boolean isValidVoteNick(String nick) {
        return nick != null && VOTE_NICK.matcher(nick).matches();
    }
}
