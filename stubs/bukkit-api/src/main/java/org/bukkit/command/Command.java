/*
 * Stand-in for the Bukkit API class of the same name, holding only what RadarLink and the server
 * host of stubs/hosts call. Not the real API: a server host implements it to run the plugin here.
 */
package org.bukkit.command;

/** A command a plugin declares in its plugin.yml. */
public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
