/*
 * Stand-in for a BungeeCord proxy: a console program that does the proxy's part with the real
 * BungeeCord API. Its ProxyServer hands BungeeCord's own PluginManager the host's plugins folder,
 * which loads the plugin jars there by their bungee.yml; events go through callEvent and commands
 * through dispatchCommand, and like a real BungeeCord it has the alert command, which prints its
 * message. With --server FOLDER it runs the server host behind it in the same process and carries
 * plugin messages both ways. Typed lines: join NAME [IP|bedrock], quit NAME, /COMMAND ARGS (as an
 * admin), tab /COMMAND ARGS, server LINE, stop.
 */
package org.solrirel.link.stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/** A BungeeCord proxy whose plugins folder holds the plugin jar, and optionally a server behind it. */
public final class BungeeHost extends ProxyServer implements Hosts.ProxyConsole {

    /** What an extra answer gives for a call whose answer is null. */
    private static final Object NULL = new Object();

    private final Consumer<String> out;
    private final Path folder;
    private final Logger logger;
    private final ExecutorService events = Executors.newSingleThreadExecutor(task -> new Thread(task, "BungeeCord event thread"));
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Server> connections = new ConcurrentHashMap<>();
    private final List<String> channels = new ArrayList<>();
    private final CommandSender console;
    private final PluginManager plugins;
    private final ServerHost server;

    /** Copies {@code jar} into {@code folder}/plugins and starts; {@code serverFolder} may be null. */
    public BungeeHost(Path jar, Path folder, boolean floodgate, Path serverFolder, Consumer<String> out) throws Exception {
        this.out = out;
        this.folder = folder;
        this.logger = Hosts.logger(Logger.getLogger("BungeeCord"), "", out);
        this.console = sender("CONSOLE", CommandSender.class, null);
        out.accept("Starting " + getName() + " " + getVersion() + (floodgate ? " with Floodgate" : ""));
        server = serverFolder == null ? null
                : new ServerHost(jar, serverFolder, floodgate, false, line -> out.accept("[server] " + line));
        Path pluginsFolder = Files.createDirectories(getPluginsFolder().toPath());
        Files.copy(jar, pluginsFolder.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(pluginsFolder.resolve("floodgate.jar"));
        if (floodgate) {
            Files.copy(Hosts.floodgateJar(), pluginsFolder.resolve("floodgate.jar"));
        }
        ProxyServer.setInstance(this);
        plugins = new PluginManager(this);
        plugins.registerCommand(null, new Command("alert", "bungeecord.command.alert") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                out.accept("[Alert] " + String.join(" ", args));
            }
        });
        if (server != null) {
            server.link(this::fromServer);
        }
        onEvents(() -> {
            plugins.detectPlugins(pluginsFolder.toFile());
            plugins.loadPlugins();
            plugins.enablePlugins();
            return null;
        });
        out.accept("Done; type: " + Hosts.PROXY_LINES);
    }

    /**
     * {@code java -cp radarlink-hosts.jar org.solrirel.link.stubs.BungeeHost PLUGIN.jar FOLDER
     * [--floodgate] [--server SERVER-FOLDER]}.
     */
    public static void main(String[] args) throws Exception {
        Hosts.startProxy("BungeeHost", args, BungeeHost::new);
    }

    /** A typed line; false once the proxy has stopped. */
    public boolean command(String line) {
        return Hosts.proxyLine(this, line, out);
    }

    @Override
    public ServerHost server() {
        return server;
    }

    @Override
    public void quit(String name) {
        ProxiedPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            if (server != null) {
                server.quit(player.getName());
            }
            onEvents(() -> plugins.callEvent(new PlayerDisconnectEvent(player)));
            players.remove(player.getName().toLowerCase(Locale.ROOT));
            connections.remove(player.getName().toLowerCase(Locale.ROOT));
        }
    }

    /** Runs the command line as an admin through BungeeCord's dispatcher, or collects its completions. */
    @Override
    public List<String> run(String commandLine, boolean complete) {
        List<String> suggestions = new ArrayList<>();
        if (!onEvents(() -> plugins.dispatchCommand(admin(), commandLine, complete ? suggestions : null)) && !complete) {
            out.accept("Unknown command.");
        }
        return suggestions;
    }

    @Override
    public void stop() {
        if (events.isShutdown()) {
            return;
        }
        // Unlike BungeeCord, which disconnects every connected player before disabling plugins,
        // this stop only calls each plugin's onDisable. No disconnect events fire for players who
        // are still online.
        onEvents(() -> {
            for (net.md_5.bungee.api.plugin.Plugin plugin : plugins.getPlugins()) {
                plugin.onDisable();
            }
            return null;
        });
        events.shutdown();
        if (server != null) {
            server.stop();
        }
        try {
            // The proxy is gone; another may be started in this process.
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            out.accept("Could not clear the proxy instance: " + e);
        }
        out.accept("Proxy stopped");
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored here. BungeeCord uses it as the kick message for the players it
        // disconnects.
        stop();
    }

    @Override
    public void join(Hosts.Join join) {
        String name = join.name;
        ProxiedPlayer player = player(name, join.uuid, new InetSocketAddress(join.ip, 51234));
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.accept(name + " logged in to the proxy");
        onEvents(() -> plugins.callEvent(new PostLoginEvent(player, null, (result, error) -> { })));
        if (server != null) {
            server.join(name, join.uuid, join.ip);
            Server connection = connection(player);
            connections.put(name.toLowerCase(Locale.ROOT), connection);
            onEvents(() -> plugins.callEvent(new ServerConnectedEvent(player, connection)));
        }
    }

    /** A plugin message the server sends through a player: the plugin-message event, then the client. */
    private void fromServer(String name, String channel, byte[] data) {
        ProxiedPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        Server connection = connections.get(name.toLowerCase(Locale.ROOT));
        if (player == null || connection == null) {
            return;
        }
        events.execute(() -> {
            PluginMessageEvent event = plugins.callEvent(new PluginMessageEvent(connection, player, channel, data));
            if (!event.isCancelled()) {
                // Nothing reaches any client here: an uncancelled message is only printed, where
                // BungeeCord would send it on to the player's connection.
                out.accept("[plugin message on " + channel + " forwarded to " + name + "'s client]");
            }
        });
    }

    private <T> T onEvents(Callable<T> task) {
        return Hosts.await(events, task);
    }

    private CommandSender admin() {
        return sender("admin", CommandSender.class, null);
    }

    /**
     * A connection or sender built on the given interface: it prints what it is sent, and
     * {@code extra} answers the calls it knows first (null when it knows none).
     */
    @SuppressWarnings("unchecked")
    private <T> T sender(String name, Class<T> type, java.util.function.BiFunction<String, Object[], Object> extra) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object answer = extra == null ? null : extra.apply(method.getName(), args);
            if (answer != null) {
                return answer == NULL ? null : answer;
            }
            switch (method.getName()) {
                case "sendMessage":
                    out.accept("[to " + name + "] " + (args[0] instanceof BaseComponent
                            ? ((BaseComponent) args[0]).toPlainText() : String.valueOf(args[0])));
                    return null;
                case "getName":
                case "toString":
                    return name;
                case "hasPermission":
                    // Players are refused every permission and every other sender is granted all
                    // of them. BungeeCord instead grants player permissions from the groups in its
                    // config.
                    return !type.equals(ProxiedPlayer.class);
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                default:
                    // Any method not answered above or by extra throws, unlike BungeeCord's own
                    // players, connections and console, which implement the whole interface.
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private ProxiedPlayer player(String name, UUID uuid, SocketAddress address) {
        return sender(name, ProxiedPlayer.class, (method, args) -> {
            switch (method) {
                case "getUniqueId":
                    return uuid;
                case "getSocketAddress":
                    return address;
                case "getServer":
                    Server connection = connections.get(name.toLowerCase(Locale.ROOT));
                    return connection == null ? NULL : connection;
                default:
                    return null;
            }
        });
    }

    private Server connection(ProxiedPlayer player) {
        return sender("server", Server.class, (method, args) -> {
            if (method.equals("sendData")) {
                server.toServer(player.getName(), (String) args[0], (byte[]) args[1]);
                return Boolean.TRUE;
            }
            return null;
        });
    }

    // ---- ProxyServer ----

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "git:BungeeCord-Bootstrap:1.21-R0.4-standin";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return folder.resolve("plugins").toFile();
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
                new Class<?>[] {ProxyConfig.class}, (self, method, args) -> {
                    // Only these two settings are answered, with fixed values (a player limit of
                    // -1 and no command logging) rather than values from BungeeCord's config file.
                    // Any other config call throws.
                    if (method.getName().equals("getPlayerLimit")) {
                        return -1;
                    }
                    if (method.getName().equals("isLogCommands")) {
                        return false;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Override
    public void registerChannel(String channel) {
        synchronized (channels) {
            channels.add(channel);
        }
    }

    @Override
    public void unregisterChannel(String channel) {
        synchronized (channels) {
            channels.remove(channel);
        }
    }

    @Override
    public Collection<String> getChannels() {
        synchronized (channels) {
            return new ArrayList<>(channels);
        }
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key comes back unchanged and the args are ignored, whereas BungeeCord looks the key
        // up in its message bundle and formats it with the args.
        return name;
    }

    // The rest of a proxy's surface is not used by the plugin and is not stood in for.

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        // Broadcasts only go to this host's output, while BungeeCord also sends them to every
        // online player.
        out.accept("[broadcast] " + message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        out.accept("[broadcast] " + BaseComponent.toPlainText(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        out.accept("[broadcast] " + message.toPlainText());
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This is always empty here, while BungeeCord reads its disabled commands from its config.
        return new ArrayList<>();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
