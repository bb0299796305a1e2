/*
 * Where rewards run for each role and config, and that only a secret and a transport make a
 * proxy forward.
 */
package org.solrirel.link.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.solrirel.link.core.config.ProxyRewards;
import org.solrirel.link.core.config.RadarConfig;
import org.solrirel.link.core.rewards.RewardPlan;
import org.solrirel.link.core.rewards.VoteReward;

/**
 * Walks RadarCore.resolveRewardMode through a table of role, proxy-rewards setting, secret, reward
 * plan and whether a transport exists, building a RadarConfig for each row.
 */
class RewardModeTest {

    /**
     * A plan with one vote command; RewardPlan.none() is the plan with no rewards.
     */
    private static final RewardPlan PLAN = RewardPlan.of(new VoteReward(Collections.singletonList("say hi"), null),
            Collections.emptyList());
    /**
     * Sixteen characters passes, while the twelve of "short-secret" turns a server behind a proxy
     * OFF.
     */
    private static final String SECRET = "sixteen-chars-ok";

    @Test
    void eachRoleResolvesItsRewardMode() {
        assertEquals(RewardMode.LOCAL, mode(Role.SERVER, ProxyRewards.OFF, "", PLAN, false));
        assertEquals(RewardMode.OFF, mode(Role.SERVER, ProxyRewards.OFF, "", RewardPlan.none(), false));
        assertEquals(RewardMode.RECEIVE, mode(Role.SERVER_BEHIND_PROXY, ProxyRewards.OFF, SECRET, PLAN, false));
        assertEquals(RewardMode.OFF, mode(Role.SERVER_BEHIND_PROXY, ProxyRewards.OFF, "short-secret", PLAN, false));
        // A forwarding proxy needs a secret and a transport but no plan of its own; dropping
        // either one gives OFF.
        assertEquals(RewardMode.FORWARD, mode(Role.PROXY, ProxyRewards.FORWARD, SECRET, RewardPlan.none(), true));
        assertEquals(RewardMode.OFF, mode(Role.PROXY, ProxyRewards.FORWARD, SECRET, PLAN, false));
        assertEquals(RewardMode.OFF, mode(Role.PROXY, ProxyRewards.FORWARD, "", PLAN, true));
        // COMMANDS needs no secret but does need a plan.
        assertEquals(RewardMode.PROXY, mode(Role.PROXY, ProxyRewards.COMMANDS, "", PLAN, true));
        assertEquals(RewardMode.OFF, mode(Role.PROXY, ProxyRewards.COMMANDS, "", RewardPlan.none(), true));
    }

    private static RewardMode mode(Role role, ProxyRewards proxyRewards, String secret, RewardPlan plan, boolean transport) {
        // The behind-proxy flag is true only for SERVER_BEHIND_PROXY, so the config agrees with
        // the role passed beside it.
        RadarConfig config = new RadarConfig(URI.create("https://api.solrirel.org"), "", "slug", true,
                role == Role.SERVER_BEHIND_PROXY, Duration.ofSeconds(60), true, proxyRewards, secret, plan);
        return RadarCore.resolveRewardMode(config, role, transport);
    }
}
