/*
 * Runs the core on a BungeeCord proxy. onEnable registers the reward channel, this object as an
 * event listener and the admin command once for the plugin's lifetime, then starts the lifecycle,
 * which builds cores through startCore; a reload replaces only the core. Join, server-switch and
 * quit events go to the current core, and each handler does nothing while no core is running.
 * Reward messages go out through sendToServerOf, the core's transport, and backend replies come
 * back through onPluginMessage to the core's forwarding component.
 */
package org.solrirel.link.bungee;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.solrirel.link.core.CoreLifecycle;
import org.solrirel.link.core.JulLogger;
import org.solrirel.link.core.RadarCore;
import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.Role;
import org.solrirel.link.core.config.RadarConfig;
import org.solrirel.link.core.players.FloodgateHook;

/**
 * The BungeeCord integration. Reward delivery rides a plugin-messaging channel to a backend
 * server. The enable/reload/disable lifecycle goes through a {@link CoreLifecycle}, the same one
 * the Bukkit plugin uses.
 */
public final class RadarLinkBungee extends Plugin implements Listener {

    private BungeePlatform platform;
    private CoreLifecycle lifecycle;

    @Override
    public void onEnable() {
        RadarLogger log = new JulLogger(getLogger());
        platform = new BungeePlatform(getProxy(), log, getDataFolder().toPath());
        lifecycle = new CoreLifecycle(log, getDataFolder().toPath(), CoreLifecycle.PROXY_COMMAND, this::startCore);

        getProxy().registerChannel("radarlink:reward");
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new AdminCommand());
        lifecycle.start();
    }

    @Override
    public void onDisable() {
        lifecycle.stop();
    }

    /**
     * HIGHEST priority handlers run last, after other plugins have acted on the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        lifecycle.core().ifPresent(core -> core.onJoin(
                player.getUniqueId(), player.getName(), address(player.getSocketAddress())));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerConnected(ServerConnectedEvent event) {
        lifecycle.core().ifPresent(core -> core.onServerConnected(event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDisconnect(PlayerDisconnectEvent event) {
        lifecycle.core().ifPresent(core -> core.onQuit(event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPluginMessage(PluginMessageEvent event) {
        if (!"radarlink:reward".equals(event.getTag())) {
            return;
        }
        // Every reward-channel message is cancelled, so the proxy does not relay it onward,
        // whether or not it is then forwarded to the core.
        event.setCancelled(true);
        // Only messages sent by a backend server are forwarded; those from players are dropped.
        if (event.getSender() instanceof Server) {
            // Nothing happens when no core is running or the core has no forwarding component.
            lifecycle.core().flatMap(RadarCore::forwarding)
                    .ifPresent(forwarding -> forwarding.onServerMessage(event.getData()));
        }
    }

    private RadarCore startCore(RadarConfig cfg) {
        RadarCore core = RadarCore.builder(platform, cfg, Role.PROXY)
                .floodgate(FloodgateHook.detect(getClass().getClassLoader()))
                .transport(this::sendToServerOf)
                .build();

        // Players already connected when the core starts are recorded as joined.
        for (ProxiedPlayer player : getProxy().getPlayers()) {
            core.online().joined(player.getName());
        }

        core.start();
        return core;
    }

    private boolean sendToServerOf(String playerName, byte[] message) {
        // Returns false when the player is not on the proxy or is not yet connected to a backend
        // server, since the message then has nowhere to go.
        ProxiedPlayer player = getProxy().getPlayer(playerName);
        if (player == null || player.getServer() == null) {
            return false;
        }
        // The message travels over the reward channel to the backend server the player is
        // currently on.
        player.getServer().sendData("radarlink:reward", message);
        return true;
    }

    private static InetAddress address(SocketAddress socket) {
        // A socket that is not an IP socket gives a null address, which is passed to the core's
        // onJoin unchanged.
        return socket instanceof InetSocketAddress
                ? ((InetSocketAddress) socket).getAddress()
                : null;
    }

    private final class AdminCommand extends Command {
        AdminCommand() {
            // Registered as radarlinkproxy with the alias rlinkproxy, and requires the
            // radarlink.admin permission.
            super(CoreLifecycle.PROXY_COMMAND, CoreLifecycle.PERMISSION, CoreLifecycle.PROXY_ALIAS);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // reload is the only action handled separately; any other action shows the status
            // lines.
            List<String> lines = CoreLifecycle.action(args).equals(CoreLifecycle.RELOAD)
                    ? Collections.singletonList(lifecycle.reload())
                    : lifecycle.status();
            lines.forEach(line -> sender.sendMessage(new TextComponent(line)));
        }
    }
}
