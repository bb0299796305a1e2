/*
 * Builds every duty of one running bridge from the adapter, config and role, then drives them all
 * from a single daemon worker thread. The constructor resolves the reward mode first, because the
 * mode decides which optional parts exist. Join batching, the reward store, forwarding, receiving
 * and vote polling are left null when the mode or role does not use them, and every later method
 * checks for null. start schedules the repeating heartbeat, join flush, vote poll and store prune
 * on the worker. Player events from the adapter feed the online list, the join batcher and delayed
 * reward hand-outs, and stop drains the last joins and heartbeat before shutting the worker down.
 */
package org.solrirel.link.core;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.solrirel.link.core.api.ApiClient;
import org.solrirel.link.core.api.Heartbeat;
import org.solrirel.link.core.api.JoinEntry;
import org.solrirel.link.core.api.StreakRewardSummary;
import org.solrirel.link.core.api.VoteRewardSummary;
import org.solrirel.link.core.config.ProxyRewards;
import org.solrirel.link.core.config.RadarConfig;
import org.solrirel.link.core.joins.JoinBatcher;
import org.solrirel.link.core.players.FloodgateHook;
import org.solrirel.link.core.players.OnlinePlayers;
import org.solrirel.link.core.proxy.ForwardingDelivery;
import org.solrirel.link.core.proxy.RewardReceiver;
import org.solrirel.link.core.rewards.BonusGuard;
import org.solrirel.link.core.rewards.LocalDelivery;
import org.solrirel.link.core.rewards.RewardDelivery;
import org.solrirel.link.core.rewards.RewardPlan;
import org.solrirel.link.core.rewards.RewardStore;
import org.solrirel.link.core.rewards.StreakReward;
import org.solrirel.link.core.rewards.VoteProcessor;

/** Wires the coordinators together and owns their scheduled duties. Build with {@link #builder}. */
public final class RadarCore {

    /**
     * Heartbeats start immediately and repeat every five minutes; joins flush every thirty
     * seconds, with the same initial delay.
     */
    private static final Duration HEARTBEAT_INTERVAL = Duration.ofMinutes(5);
    private static final Duration JOIN_FLUSH_INTERVAL = Duration.ofSeconds(30);
    private static final Duration VOTE_POLL_START_DELAY = Duration.ofSeconds(5);
    private static final Duration PRUNE_START_DELAY = Duration.ofMinutes(1);
    private static final Duration PRUNE_INTERVAL = Duration.ofHours(1);
    // How long after a join queued rewards are handed out.
    private static final Duration READY_DELAY = Duration.ofSeconds(3);
    /**
     * Passed to the ApiClient built in the constructor.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * The upper bound stop waits for the final flush and heartbeat before forcing the worker down.
     */
    private static final Duration STOP_WAIT = Duration.ofSeconds(5);

    private final PlatformAdapter platform;
    private final RadarConfig config;
    private final Role role;
    private final FloodgateHook floodgate;
    /**
     * The UTC system clock, shared with every collaborator so their timestamps agree.
     */
    private final Clock clock = Clock.systemUTC();
    private final RadarLogger log;
    /**
     * A single thread, so all scheduled duties run one at a time and never overlap.
     */
    private final ScheduledExecutorService worker;
    private final String instanceId;
    private final OnlinePlayers online;
    private final RewardMode rewardMode;

    private final HeartbeatSender heartbeats;
    private final JoinBatcher joins;
    private final RewardStore store;
    private final VoteProcessor votes;
    private final ForwardingDelivery forwarding;
    private final RewardReceiver receiver;

    private RadarCore(Builder builder) {
        this.platform = builder.platform;
        this.config = builder.config;
        this.role = builder.role;
        this.floodgate = builder.floodgate;
        this.log = platform.logger();
        // Must exist before the collaborators below, which are handed this worker.
        this.worker = Executors.newSingleThreadScheduledExecutor(RadarCore::workerThread);
        // Loaded once per core, so every reload reads the file again.
        this.instanceId = InstanceId.load(platform.dataDirectory(), log);
        this.online = new OnlinePlayers(floodgate::prefix);
        // A missing transport means forwarding is impossible, so a proxy configured to forward
        // falls back to another mode.
        rewardMode = resolveRewardMode(config, role, builder.transport != null);

        ApiClient api = new ApiClient(
                config.apiUrl(), config.apiKey(), config.serverSlug(), userAgent(), REQUEST_TIMEOUT);
        heartbeats = new HeartbeatSender(api, this::heartbeat, clock, log);
        // Null whenever joins are not reported; onJoin, start, stop and status all check for that.
        joins = reportsJoins() ? new JoinBatcher(batch -> api.sendJoins(instanceId, batch), worker, clock, log) : null;
        // The store exists in every mode except OFF, including RECEIVE, whose receiver is handed
        // it.
        store = rewardMode == RewardMode.OFF ? null : RewardStore.load(platform.dataDirectory(), clock, log);

        // Built in every mode because it is the fallback delivery and the receiver's target;
        // without a store it gets BonusGuard.NONE.
        LocalDelivery local = new LocalDelivery(platform, online, config::rewards,
                store == null ? BonusGuard.NONE : store);
        forwarding = rewardMode == RewardMode.FORWARD
                ? new ForwardingDelivery(builder.transport, online, config.proxySecret(), store, clock, worker)
                : null;
        receiver = rewardMode == RewardMode.RECEIVE
                ? new RewardReceiver(config.proxySecret(), store, local, clock, log) : null;
        // Votes polled on a forwarding proxy go out through forwarding; in LOCAL and PROXY they
        // run through local delivery.
        RewardDelivery delivery = forwarding != null ? forwarding : local;

        // Stays null on RECEIVE and OFF boxes, which is what onJoin and start test.
        votes = rewardMode.pollsVotes()
                ? new VoteProcessor(api, store, delivery, config.offlineRewards(), worker, clock, log,
                        floodgate::prefix)
                : null;
    }

    /** Starts a builder; the required collaborators are given up front. */
    public static Builder builder(PlatformAdapter platform, RadarConfig config, Role role) {
        return new Builder(platform, config, role);
    }

    static RewardMode resolveRewardMode(RadarConfig config, Role role, boolean canForward) {
        // Example: a standalone SERVER with an empty reward plan resolves to OFF, and the same
        // server with rewards resolves to LOCAL. Every other role goes through the proxy rules.
        return switch (role) {
            case SERVER -> config.rewards().isEmpty() ? RewardMode.OFF : RewardMode.LOCAL;
            case SERVER_BEHIND_PROXY -> config.hasProxySecret() ? RewardMode.RECEIVE : RewardMode.OFF;
            default -> proxyRewardMode(config, canForward);
        };
    }

    private static RewardMode proxyRewardMode(RadarConfig config, boolean canForward) {
        // Forwarding needs all three: forward in the config, a transport from the builder and a
        // proxy secret. If any one is missing, the second check fails too, because it requires
        // COMMANDS, so the mode becomes OFF.
        if (config.proxyRewards() == ProxyRewards.FORWARD && canForward && config.hasProxySecret()) {
            return RewardMode.FORWARD;
        }
        // With proxy-rewards set to commands and at least one reward, the rewards run on the proxy
        // console as PROXY.
        if (config.proxyRewards() == ProxyRewards.COMMANDS && !config.rewards().isEmpty()) {
            return RewardMode.PROXY;
        }
        return RewardMode.OFF;
    }

    /** Starts all scheduled duties. */
    public void start() {
        explainRewardMode();

        // Not wrapped in guard because send already catches RuntimeException itself; the first
        // heartbeat runs at once.
        repeat(() -> heartbeats.send(false), Duration.ZERO, HEARTBEAT_INTERVAL);
        if (joins != null) {
            repeat(guard("join flush", joins::flush), JOIN_FLUSH_INTERVAL, JOIN_FLUSH_INTERVAL);
        }
        if (votes != null) {
            // Vote polling waits five seconds, then repeats at the configured interval.
            repeat(guard("vote poll", votes::poll), VOTE_POLL_START_DELAY, config.votePollInterval());
        }
        if (store != null) {
            // Pruning first runs a minute after start, then hourly.
            repeat(guard("reward store prune", store::prune), PRUNE_START_DELAY, PRUNE_INTERVAL);
        }
        log.info("RadarLink " + BuildInfo.VERSION + " started for " + config.serverSlug()
                + " (" + role.description() + ")");
    }

    /**
     * Flushes pending joins and sends the stopping heartbeat on the worker so the
     * final requests are queued before the pool stops accepting work; they are then awaited
     * briefly on the caller's thread.
     */
    public void stop() {
        // Queued as one task so the flush comes before the stopping heartbeat. It is queued before
        // shutdown because shutdown refuses new submissions but still runs a task already queued.
        worker.execute(() -> {
            if (joins != null) joins.flush();
            heartbeats.send(true);
        });
        worker.shutdown();
        try {
            // If the final requests take longer than five seconds, shutdownNow interrupts the
            // worker.
            if (!worker.awaitTermination(STOP_WAIT.toMillis(), TimeUnit.MILLISECONDS)) {
                worker.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees it after the forced
            // shutdown.
            worker.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** A player joined this box; reports the join and schedules queued rewards. */
    public void onJoin(UUID uuid, String name, InetAddress address) {
        // The online list is updated even when nothing else runs for this join.
        online.joined(name);
        // A join without an address is tracked as online but never reported.
        if (joins != null && address != null) {
            joins.add(new JoinEntry(uuid, name, ipString(address), floodgate.isBedrock(uuid), clock.instant()));
        }
        // A forwarding proxy waits until the player has reached a server, see onServerConnected.
        if (votes != null && rewardMode != RewardMode.FORWARD) {
            scheduleReady(name);
        }
    }

    /** A player reached a server behind a forwarding proxy; queued rewards follow after a short delay. */
    public void onServerConnected(String name) {
        if (votes != null && rewardMode == RewardMode.FORWARD) {
            scheduleReady(name);
        }
    }

    public void onQuit(String name) {
        online.left(name);
    }

    public OnlinePlayers online() {
        return online;
    }

    /** The receiver of rewards forwarded by the proxy; empty unless rewards are received here. */
    public Optional<RewardReceiver> receiver() {
        return Optional.ofNullable(receiver);
    }

    public Optional<ForwardingDelivery> forwarding() {
        return Optional.ofNullable(forwarding);
    }

    public RewardMode rewardMode() {
        return rewardMode;
    }

    public List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add("RadarLink " + BuildInfo.VERSION + ", server " + config.serverSlug() + " (" + role.description() + ")");
        lines.add(heartbeats.status());
        lines.add("Joins: " + (joins == null ? "not reported here"
                : joins.pending() + " waiting, " + joins.sentCount() + " sent"));
        // For example, a LOCAL box with four stored entries reads "Rewards: local, <plan
        // description>, 4 queued for offline players".
        lines.add("Rewards: " + rewardMode.wireName() + ", " + config.rewards().describe()
                + (store == null ? "" : ", " + store.queuedCount() + " queued for offline players"));
        lines.add("Floodgate: " + (floodgate.available() ? "found" : "not found"));
        return lines;
    }

    private Heartbeat heartbeat(boolean stopping) {
        ServerSnapshot snapshot = platform.snapshot();
        // Only modes that execute commands advertise their plan; FORWARD and OFF send an empty
        // plan, so no vote or streak summaries go out.
        RewardPlan plan = rewardMode.runsCommands() ? config.rewards() : RewardPlan.none();
        // The flags report a proxied server, whether joins are reported, whether Floodgate is
        // present and the mode's wire name; a missing vote reward becomes null.
        return new Heartbeat(
                instanceId,
                snapshot.platform(),
                snapshot.software(),
                BuildInfo.VERSION,
                snapshot.onlinePlayers(),
                snapshot.maxPlayers(),
                role == Role.SERVER_BEHIND_PROXY,
                joins != null,
                floodgate.available(),
                rewardMode.wireName(),
                config.offlineRewards(),
                plan.voteReward()
                        .map(vote -> new VoteRewardSummary(vote.commands().size(), vote.label()))
                        .orElse(null),
                streakRewardSummaries(plan),
                stopping);
    }

    private static List<StreakRewardSummary> streakRewardSummaries(RewardPlan plan) {
        List<StreakRewardSummary> summaries = new ArrayList<>();
        // Each summary carries the streak, its repeat interval, the command count and the label,
        // never the commands themselves.
        for (StreakReward bonus : plan.streakRewards()) {
            summaries.add(new StreakRewardSummary(
                    bonus.streak(), bonus.repeatEvery(), bonus.commands().size(), bonus.label()));
        }
        return summaries;
    }

    private boolean reportsJoins() {
        // A server behind a proxy never reports joins, even when the config enables them.
        return config.sendJoins() && role != Role.SERVER_BEHIND_PROXY;
    }

    private void scheduleReady(String name) {
        // Each ready check is a one-shot task three seconds out, guarded so that an exception
        // there is only logged.
        worker.schedule(guard("queued rewards", () -> votes.playerReady(name)),
                READY_DELAY.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void repeat(Runnable task, Duration initialDelay, Duration interval) {
        // A fixed delay, not a fixed rate, so a slow run pushes the next one back instead of
        // letting runs pile up.
        worker.scheduleWithFixedDelay(task, initialDelay.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** A scheduled task that throws stops rescheduling, so every one is shielded from exceptions. */
    private Runnable guard(String name, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error("RadarLink " + name + " failed", e);
            }
        };
    }

    private void explainRewardMode() {
        // For a proxied server, OFF happens only when hasProxySecret is false, so configured
        // rewards here point to a missing secret.
        if (role == Role.SERVER_BEHIND_PROXY && rewardMode == RewardMode.OFF && !config.rewards().isEmpty()) {
            log.warn("Rewards are set but proxy-secret is empty: rewards forwarded by the proxy "
                    + "are ignored. Use the same proxy-secret as on the proxy.");
        }
        // For a proxy set to forward, OFF means either hasProxySecret was false or the builder got
        // no transport.
        if (role == Role.PROXY && config.proxyRewards() == ProxyRewards.FORWARD
                && rewardMode == RewardMode.OFF) {
            log.warn("proxy-rewards is forward but proxy-secret is empty or too short: "
                    + "vote rewards are off.");
        }
    }

    private String userAgent() {
        // Takes a snapshot just to read the platform name, so the adapter's snapshot must already
        // work during construction.
        return "RadarLink/" + BuildInfo.VERSION + " (" + platform.snapshot().platform() + ")";
    }

    private static Thread workerThread(Runnable task) {
        Thread thread = new Thread(task, "RadarLink-worker");
        // A daemon thread, so a leftover worker does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    }

    /** The host address, without the scope suffix of an IPv6 address. */
    static String ipString(InetAddress address) {
        String ip = address.getHostAddress();
        // Example: "fe80:0:0:0:0:0:0:1%2" becomes "fe80:0:0:0:0:0:0:1"; an IPv4 address has no '%'
        // and is returned unchanged.
        int scope = ip.indexOf('%');
        return address instanceof Inet6Address && scope >= 0 ? ip.substring(0, scope) : ip;
    }

    public static final class Builder {
        private final PlatformAdapter platform;
        private final RadarConfig config;
        private final Role role;
        /**
         * Defaults to an absent hook, so callers need not set one before build.
         */
        private FloodgateHook floodgate = FloodgateHook.absent();
        /**
         * Stays null unless set, which resolveRewardMode treats as being unable to forward.
         */
        private ForwardingDelivery.Transport transport;

        private Builder(PlatformAdapter platform, RadarConfig config, Role role) {
            this.platform = platform;
            this.config = config;
            this.role = role;
        }

        public Builder floodgate(FloodgateHook hook) {
            this.floodgate = hook;
            return this;
        }

        /** Required for {@link Role#PROXY} whose config sets {@code proxy-rewards: forward}. */
        public Builder transport(ForwardingDelivery.Transport value) {
            this.transport = value;
            return this;
        }

        public RadarCore build() {
            return new RadarCore(this);
        }
    }
}
