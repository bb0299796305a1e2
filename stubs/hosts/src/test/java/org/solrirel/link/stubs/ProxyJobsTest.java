/*
 * The jobs of the proxy plugins, run on the BungeeCord and Velocity host stand-ins, with the
 * server host behind them where rewards are forwarded.
 */
package org.solrirel.link.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProxyJobsTest {

    private static final String SECRET = "proxy-secret: \"a-shared-secret-of-the-network\"\n";
    private static final String SERVER = "behind-proxy: true\nvote-reward:\n  commands: [\"give %player% diamond %streak%\"]\n";

    private final Network net = new Network();

    ProxyJobsTest() throws Exception {
    }

    @AfterEach
    void stop() {
        net.close();
    }

    @Test
    void bungeeCordReportsJoinsAndRunsRewardsOnItsConsole() throws Exception {
        BungeeHost proxy = net.bungee(net.config("proxy",
                "proxy-rewards: commands\nvote-reward:\n  commands: [\"alert %player% voted on day %streak%\"]\n"), null);
        net.await("RadarLink 1.2.1 started for test-server (proxy)");
        proxy.command("join Steve 10.0.0.7");
        net.api.vote("Steve", 4);
        net.await("[Alert] Steve voted on day 4");
        proxy.command("/rlinkproxy status");
        net.await("[to admin] Rewards: proxy, vote reward, 0 streak bonuses, 0 queued for offline players");
        proxy.command("/radarlinkproxy reload");
        net.await("[to admin] RadarLink: reloaded");
        proxy.stop();
        JsonObject beat = net.api.heartbeats().get(0);
        assertEquals("bungeecord", beat.get("platform").getAsString());
        assertEquals("proxy", beat.get("rewards").getAsString());
        assertEquals("10.0.0.7", net.api.joins().get(0).get("ip").getAsString());
    }

    @Test
    void velocityKeepsItsDataInPluginsRadarLinkAndReportsJoins() throws Exception {
        Path folder = net.config("proxy", "proxy-rewards: commands\nvote-reward:\n  commands: [\"say %player%\"]\n");
        VelocityHost proxy = net.velocity(folder, null);
        net.await("RadarLink 1.2.1 started for test-server (proxy)");
        proxy.command("join Steve");
        net.api.vote("Steve", 1);
        net.await("[console command] say Steve");
        proxy.command("tab /rlinkproxy");
        net.await("suggestions: [status, reload]");
        proxy.stop();
        assertEquals("velocity", net.api.heartbeats().get(0).get("platform").getAsString());
        assertTrue(net.api.heartbeats().get(1).get("stopping").getAsBoolean());
        assertEquals("Steve", net.api.joins().get(0).get("nick").getAsString());
        assertTrue(Files.exists(folder.resolve("plugins/RadarLink/instance-id")));
    }

    @Test
    void velocityForwardsARewardToTheServerThePlayerIsOn() throws Exception {
        VelocityHost proxy = net.velocity(net.config("proxy", SECRET), net.config("server", SECRET + SERVER));
        forwarded(proxy);
    }

    @Test
    void bungeeCordForwardsARewardToTheServerThePlayerIsOn() throws Exception {
        BungeeHost proxy = net.bungee(net.config("proxy", SECRET), net.config("server", SECRET + SERVER));
        forwarded(proxy::command);
    }

    private void forwarded(VelocityHost proxy) throws Exception {
        forwarded(proxy::command);
    }

    private void forwarded(java.util.function.Predicate<String> proxy) throws Exception {
        net.await("RadarLink 1.2.1 started for test-server (server behind a proxy)");
        proxy.test("join Steve");
        String vote = net.api.vote("Steve", 3);
        net.await("POST /api/v1/servers/test-server/votes/" + vote + "/confirm");
        proxy.test("server /radarlink status");
        net.await("[server] [to admin] Joins: not reported here");
        assertEquals(1, net.count("[server] [console command] give Steve diamond 3"));
        assertTrue(net.api.heartbeats().stream()
                .noneMatch(beat -> beat.get("behind_proxy").getAsBoolean() && beat.get("send_joins").getAsBoolean()));
    }

    @Test
    void aServerWithAnotherSecretRunsNothingAndTheVoteStaysPending() throws Exception {
        VelocityHost proxy = net.velocity(net.config("proxy", SECRET),
                net.config("server", "proxy-secret: \"not-the-network-secret\"\n" + SERVER));
        net.await("RadarLink 1.2.1 started for test-server (proxy)");
        proxy.command("join Steve");
        String vote = net.api.vote("Steve", 3);
        net.await("[server] [WARN] [RadarLink] Refused a reward message from the proxy for Steve: bad signature");
        Thread.sleep(500);
        assertFalse(net.api.confirmed(vote));
        assertEquals(0, net.count("[console command]"));
    }
}
