/*
 * Stand-in for Floodgate's API, holding only what RadarLink reaches by reflection. The hosts of
 * stubs/hosts put this jar where the plugin's class loader finds it only when started with
 * --floodgate. Bedrock players get the prefix "." and a UUID whose upper 64 bits are 0.
 */
package org.geysermc.floodgate.api;

import java.util.UUID;

/** Floodgate's view of the players that joined through it. */
public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return Instance.API;
    }

    /** The prefix Floodgate puts before Bedrock player names. */
    String getPlayerPrefix();

    /** Whether the player joined through Floodgate, told by its Floodgate-style UUID. */
    boolean isFloodgatePlayer(UUID uuid);

    /** The one instance. */
    final class Instance implements FloodgateApi {

        static final FloodgateApi API = new Instance();

        @Override
        public String getPlayerPrefix() {
            return ".";
        }

        @Override
        public boolean isFloodgatePlayer(UUID uuid) {
            return uuid.getMostSignificantBits() == 0;
        }
    }
}
