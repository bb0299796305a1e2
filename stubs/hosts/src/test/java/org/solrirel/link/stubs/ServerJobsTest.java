/*
 * The jobs of the server plugin, each run as a server owner runs it: the plugin jar on the server
 * host stand-in, talking to the SolriRel API stand-in.
 */
package org.solrirel.link.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerJobsTest {

    private static final String REWARDS = "vote-reward:\n  commands:\n    - \"give %player% diamond 1\"\n"
            + "streak-rewards:\n  - streak: 7\n    commands: [\"give %player% emerald %streak%\"]\n";

    private final Network net = new Network();

    ServerJobsTest() throws Exception {
    }

    @AfterEach
    void stop() {
        net.close();
    }

    @Test
    void firstStartWritesTheDefaultConfigAndStaysIdle() throws Exception {
        ServerHost server = net.server(net.root.resolve("srv"), false, false);
        net.await("Created config.yml: paste your API key and server slug");
        net.await("[ERROR] [RadarLink] config.yml: api-key is empty");
        net.await("[ERROR] [RadarLink] config.yml: server-slug is empty");
        server.command("/radarlink status");
        net.await("[to admin] RadarLink is not connected: fix config.yml and run /radarlink reload");
        assertTrue(Files.readString(net.root.resolve("srv/plugins/RadarLink/config.yml")).contains("config-version: 2"));
        assertTrue(net.api.heartbeats().isEmpty());
    }

    @Test
    void badValuesWarnOrKeepThePluginIdleUntilReloaded() throws Exception {
        Path folder = net.config("srv", "api-key: \"rmc_short\"\nvote-poll-interval: 5\n");
        ServerHost server = net.server(folder, false, false);
        net.await("[ERROR] [RadarLink] config.yml: api-key does not look like a SolriRel key");
        net.await("[WARN] [RadarLink] config.yml: vote-poll-interval must be between 30 and 3600 seconds; using 30");
        net.await("RadarLink is idle until config.yml is fixed");
        net.config("srv", "vote-poll-interval: 5\n");
        server.command("/radarlink reload");
        net.await("[to admin] RadarLink: reloaded");
        net.await("RadarLink 1.2.1 started for test-server (server)");
    }

    @Test
    void anOldConfigIsMigratedAndItsRewardTiersAreUsed() throws Exception {
        Path folder = net.config("srv", "");
        Path config = folder.resolve("plugins/RadarLink/config.yml");
        String old = Files.readString(config).replace("config-version: 2\n", "")
                + "reward-tiers:\n  - streak: 1\n    commands: [\"give %player% bread 1\"]\n"
                + "  - streak: 3\n    commands: [\"give %player% gold %streak%\"]\n";
        Files.writeString(config, old);
        ServerHost server = net.server(folder, false, false);
        net.await("Updated config.yml to format 2; the old copy is config.yml.v1.bak");
        net.await("config.yml: reward-tiers moved");
        assertEquals(old, Files.readString(folder.resolve("plugins/RadarLink/config.yml.v1.bak")));
        assertTrue(Files.readString(config).contains("config-version: 2"));
        server.command("join Steve");
        net.api.vote("Steve", 3);
        net.await("[console command] give Steve bread 1");
        net.await("[console command] give Steve gold 3");
    }

    @Test
    void heartbeatsCarryTheKeptInstanceIdAndALastOneOnStop() throws Exception {
        Path folder = net.config("srv", REWARDS);
        ServerHost server = net.server(folder, false, false);
        net.await("RadarLink 1.2.1 started for test-server (server)");
        net.await("POST /api/v1/servers/test-server/heartbeat");
        Thread.sleep(500);
        server.command("/radarlink status");
        net.await("[to admin] Last heartbeat: 20");
        server.stop();
        net.server(folder, false, false).stop();
        List<JsonObject> beats = net.api.heartbeats();
        assertTrue(beats.size() >= 3);
        JsonObject first = beats.get(0);
        String id = Files.readString(folder.resolve("plugins/RadarLink/instance-id")).strip();
        assertTrue(beats.stream().allMatch(beat -> beat.get("instance_id").getAsString().equals(id)));
        assertEquals("spigot", first.get("platform").getAsString());
        assertEquals("Spigot 1.21.1", first.get("software").getAsString());
        assertEquals("local", first.get("rewards").getAsString());
        assertEquals(1, first.getAsJsonObject("vote_reward").get("commands").getAsInt());
        assertEquals(7, first.getAsJsonArray("streak_rewards").get(0).getAsJsonObject().get("streak").getAsInt());
        assertFalse(first.get("stopping").getAsBoolean());
        assertTrue(beats.get(1).get("stopping").getAsBoolean());
        assertTrue(beats.get(beats.size() - 1).get("stopping").getAsBoolean());
    }

    @Test
    void aRejectedKeyIsLoggedAndShownInTheStatus() throws Exception {
        ServerHost server = net.server(net.config("srv", "api-key: \"rmc_" + "x".repeat(32) + "\"\n"), false, false);
        net.await("SolriRel rejected the connection (HTTP 401 invalid_key: Invalid API key)");
        server.command("/radarlink status");
        net.await("last error: HTTP 401 invalid_key: Invalid API key");
        assertEquals(1, net.count("SolriRel rejected the connection"));
    }

    @Test
    void joinsAreSentAtOnceWhenFiftyAreWaiting() throws Exception {
        ServerHost server = net.server(net.config("srv", ""), false, false);
        server.command("join Steve 10.1.2.3");
        server.command("/radarlink status");
        net.await("[to admin] Joins: 1 waiting, 0 sent");
        for (int i = 1; i < 50; i++) {
            server.command("join Player" + i);
        }
        net.await("POST /api/v1/servers/test-server/joins");
        JsonObject steve = net.api.joins().get(0);
        assertEquals(50, net.api.joins().size());
        assertEquals("Steve", steve.get("nick").getAsString());
        assertEquals("10.1.2.3", steve.get("ip").getAsString());
        assertFalse(steve.get("bedrock").getAsBoolean());
        assertTrue(steve.has("uuid") && steve.has("at"));
    }

    @Test
    void votesOfAPlayerOnlineRunTheirRewardsAndAreConfirmed() throws Exception {
        ServerHost server = net.server(net.config("srv",
                "streak-rewards:\n  - streak: 7\n    commands: [\"give %player% emerald %streak%\"]\n"), false, false);
        server.command("join Steve");
        String bonus = net.api.vote("steve", 7);
        String noReward = net.api.vote("Steve", 2);
        String badNick = net.api.vote("Steve;op", 7);
        net.await("[console command] give Steve emerald 7");
        net.await("Vote " + badNick + " has a nick that cannot be used in a command");
        net.await("POST /api/v1/servers/test-server/votes/" + bonus + "/confirm");
        assertTrue(net.api.confirmed(noReward));
        assertTrue(net.api.confirmed(badNick));
        assertEquals(1, net.count("[console command]"));
    }

    @Test
    void offlineRewardsWaitForTheJoinWithOneStreakBonusPerDay() throws Exception {
        Path folder = net.config("srv", REWARDS);
        ServerHost server = net.server(folder, false, false);
        String first = net.api.vote("Alex", 7);
        String second = net.api.vote("Alex", 7);
        net.await("POST /api/v1/servers/test-server/votes/" + second + "/confirm");
        assertTrue(net.api.confirmed(first));
        assertTrue(Files.readString(folder.resolve("plugins/RadarLink/rewards.json")).contains(second));
        assertEquals(0, net.count("[console command]"));
        server.command("join Alex");
        net.await("Skipped the streak bonus of vote " + second + " for Alex");
        net.await("[console command] give Alex diamond 1", 2);
        assertEquals(1, net.count("[console command] give Alex emerald 7"));
        server.command("/radarlink status");
        net.await("0 queued for offline players");
    }

    @Test
    void withoutOfflineRewardsAVoteForAnOfflinePlayerStaysPending() throws Exception {
        Path folder = net.config("srv", REWARDS + "offline-rewards: false\n");
        net.server(folder, false, false);
        String vote = net.api.vote("Alex", 1);
        net.await("GET /api/v1/servers/test-server/votes/pending");
        Thread.sleep(500);
        assertFalse(net.api.confirmed(vote));
        assertFalse(Files.exists(folder.resolve("plugins/RadarLink/rewards.json")));
    }

    @Test
    void adminCommandsShowTheStatusCompleteAndReload() throws Exception {
        ServerHost server = net.server(net.config("srv", REWARDS), false, false);
        server.command("tab /radarlink s");
        net.await("suggestions: [status, reload]");
        server.command("/radarlink");
        net.await("[to admin] RadarLink 1.2.1, server test-server (server)");
        net.await("[to admin] Rewards: local, vote reward, 1 streak bonuses, 0 queued for offline players");
        net.await("[to admin] Floodgate: not found");
        server.command("/radarlink help");
        net.await("/radarlink [status|reload]");
        server.command("/radarlink RELOAD");
        net.await("[to admin] RadarLink: reloaded");
        assertEquals(2, net.count("RadarLink 1.2.1 started for test-server"));
    }

    @Test
    void foliaRunsRewardsThroughItsScheduler() throws Exception {
        ServerHost server = net.server(net.config("srv", REWARDS), false, true);
        server.command("join Steve");
        net.api.vote("Steve", 1);
        net.await("[console command] give Steve diamond 1");
        assertEquals("folia", net.api.heartbeats().get(0).get("platform").getAsString());
    }

    @Test
    void bedrockPlayersAreFoundUnderTheFloodgatePrefix() throws Exception {
        ServerHost server = net.server(net.config("srv", REWARDS), true, false);
        server.command("join Alex bedrock");
        server.command("/radarlink status");
        net.await("[to admin] Floodgate: found");
        net.api.vote("Alex", 1);
        net.await("[console command] give .Alex diamond 1");
        server.stop();
        JsonObject join = net.api.joins().get(0);
        assertEquals(".Alex", join.get("nick").getAsString());
        assertTrue(join.get("bedrock").getAsBoolean());
        assertTrue(net.api.heartbeats().get(0).get("floodgate").getAsBoolean());
    }
}
