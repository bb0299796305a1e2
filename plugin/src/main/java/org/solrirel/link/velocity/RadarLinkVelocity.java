/*
 * Binds the shared core to the Velocity proxy. The constructor wraps the proxy in a
 * VelocityPlatform and hands startCore to a CoreLifecycle as its start callback. Proxy
 * initialization registers the reward channel and the admin command and then starts the lifecycle;
 * shutdown stops it. Login, server-connect and disconnect events and backend reward messages reach
 * the core only while the lifecycle holds one, and are otherwise dropped. Reward batches travel
 * the other way through sendToServerOf, to whichever backend the named player is on.
 */
package org.solrirel.link.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.solrirel.link.core.CoreLifecycle;
import org.solrirel.link.core.RadarCore;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.Role;
import org.solrirel.link.core.config.RadarConfig;
import org.solrirel.link.core.players.FloodgateHook;
import org.slf4j.Logger;

/**
 * Velocity entry point. The proxy runs the {@link Role#PROXY} core; backend reward messages arrive
 * over plugin messaging and are handed to the core's forwarding.
 */
@Plugin(id = "radarlink", name = "RadarLink", version = "1.2.1", url = "https://plugin.example",
        description = "Links your network to ExampleList: confirms that players who copied the IP joined, and gives vote streak rewards.", authors = {
        "ExampleList"}, dependencies = {
        @Dependency(id = "floodgate", optional = true)})
public final class RadarLinkVelocity {

    /**
     * Plugin-message channel over which backends ask the proxy to deliver reward commands.
     */
    static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("radarlink:reward");

    /**
     * Data folder name, resolved next to the directory Velocity assigns to this plugin.
     */
    private static final String DATA_FOLDER = "RadarLink";

    private final ProxyServer proxy;
    private final VelocityPlatform platform;
    // Holds the running core, if any; every event handler reads core() at call time rather than
    // caching it.
    private final CoreLifecycle lifecycle;

    // Velocity injects these. The platform and the lifecycle share one data folder, and the
    // lifecycle gets the same name that is later registered as the admin command.
    @Inject
    public RadarLinkVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        final RadarLogger log = new Slf4jLogger(logger);
        // Velocity hands us data/radarlink; resolve data/RadarLink next to it.
        final Path dataFolder = dataDirectory.resolveSibling(DATA_FOLDER);
        this.platform = new VelocityPlatform(proxy, log, dataFolder);
        this.lifecycle = new CoreLifecycle(log, dataFolder, CoreLifecycle.PROXY_COMMAND, this::startCore);
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // Registers the reward channel and the admin command, which plugin(this) binds to this
        // plugin.
        proxy.getChannelRegistrar().register(CHANNEL);
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder(CoreLifecycle.PROXY_COMMAND)
                        .aliases(CoreLifecycle.PROXY_ALIAS).plugin(this).build(),
                new AdminCommand());
        // Started after the command is registered, so status and reload are available even when no
        // core comes up.
        lifecycle.start();
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        lifecycle.stop();
    }

    // LAST ordering lets every other listener run first; the core gets the UUID, the name and the
    // IP address taken from the player's socket address.
    @Subscribe(order = PostOrder.LAST)
    public void onLogin(PostLoginEvent event) {
        final Player player = event.getPlayer();
        lifecycle.core().ifPresent(core ->
                core.onJoin(player.getUniqueId(), player.getUsername(), player.getRemoteAddress().getAddress()));
    }

    @Subscribe(order = PostOrder.LAST)
    public void onServerConnected(ServerPostConnectEvent event) {
        lifecycle.core().ifPresent(core -> core.onServerConnected(event.getPlayer().getUsername()));
    }

    @Subscribe(order = PostOrder.LAST)
    public void onDisconnect(DisconnectEvent event) {
        // Only the username is passed on quit, matching how onServerConnected identifies the
        // player.
        lifecycle.core().ifPresent(core -> core.onQuit(event.getPlayer().getUsername()));
    }

    // FIRST ordering marks our channel handled before other listeners run.
    @Subscribe(order = PostOrder.FIRST)
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels are left untouched for other handlers.
        if (!CHANNEL.equals(event.getIdentifier())) {
            return;
        }
        // Our channel: never forward it.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // Only backend connections may drive reward forwarding; a player client sending on this
        // channel is still kept from being forwarded but is otherwise ignored.
        if (event.getSource() instanceof ServerConnection) {
            // flatMap drops the payload when there is no running core or the core exposes no
            // forwarding.
            lifecycle.core().flatMap(RadarCore::forwarding)
                    .ifPresent(forwarding -> forwarding.onServerMessage(event.getData()));
        }
    }

    // Start callback for the lifecycle: builds a proxy-role core from the loaded config, with a
    // floodgate hook detected through this plugin's class loader and sendToServerOf as its
    // transport.
    private RadarCore startCore(RadarConfig config) {
        final RadarCore core = RadarCore.builder(platform, config, Role.PROXY)
                .floodgate(FloodgateHook.detect(getClass().getClassLoader()))
                .transport(this::sendToServerOf)
                .build();
        // A reload mid-session must not lose players already on: mark them all as joined.
        for (Player player : proxy.getAllPlayers()) {
            core.online().joined(player.getUsername());
        }
        // Started only after the online set is seeded, so the core begins with every connected
        // player known.
        core.start();
        return core;
    }

    /**
     * Sends an encoded batch to the backend the player is on, or fails if they have no server.
     */
    private boolean sendToServerOf(String playerName, byte[] message) {
        // Returns false when no player has that name or they have no current server; otherwise
        // returns the result of sendPluginMessage on their current backend connection.
        return proxy.getPlayer(playerName).flatMap(Player::getCurrentServer)
                .map(connection -> connection.sendPluginMessage(CHANNEL, message))
                .orElse(false);
    }

    // Handles the radarlinkproxy command: the reload action shows the single line from
    // lifecycle.reload(), and anything else shows the status lines, each sent as a plain text
    // component.
    private final class AdminCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            // Any action other than reload, including whatever action() returns for no arguments,
            // falls through to status.
            final List<String> lines = CoreLifecycle.action(invocation.arguments()).equals(CoreLifecycle.RELOAD)
                    ? Collections.singletonList(lifecycle.reload())
                    : lifecycle.status();
            lines.forEach(line -> invocation.source().sendMessage(Component.text(line)));
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            return invocation.source().hasPermission(CoreLifecycle.PERMISSION);
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            // Suggestions are offered only for the first argument, as a fresh copy of ACTIONS that
            // is not filtered by what was typed.
            return invocation.arguments().length <= 1 ? new ArrayList<>(CoreLifecycle.ACTIONS) : Collections.emptyList();
        }
    }
}
