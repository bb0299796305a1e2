/*
 * Stand-in for a Paper/Spigot/Folia server: a console program that does a server's part for one
 * plugin jar and no more. It reads plugin.yml, loads the main class in a class loader of its own
 * over the jar, gives it the data folder plugins/<name> and enables it; one main thread runs the
 * events, commands and scheduled tasks. Console commands the plugin dispatches, messages to
 * players and the plugin's log are printed. Typed lines: join NAME [IP|bedrock], quit NAME,
 * /COMMAND ARGS (as an operator), tab /COMMAND ARGS, stop. A proxy host links to it to carry
 * plugin messages.
 */
package org.solrirel.link.stubs;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** A server with one plugin. */
public final class ServerHost implements Server, PluginManager, Messenger, BukkitScheduler, GlobalRegionScheduler {

    /** Where plugin messages to the proxy go: the player they travel through, the channel, the data. */
    public interface ProxyLink {
        void fromServer(String player, String channel, byte[] data);
    }

    private static final long TICK_MILLIS = 50;

    private final Consumer<String> out;
    private final boolean folia;
    private final ScheduledExecutorService main;
    private final Thread mainThread;
    private final Map<String, Online> players = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();
    private final List<String> outgoing = new ArrayList<>();
    private final ConsoleCommandSender console;
    private final Map<String, Object> description;
    private final URLClassLoader loader;
    private final JavaPlugin plugin;
    private volatile ProxyLink proxy;

    /** Loads and enables the plugin in {@code jar}, with {@code folder} as the server folder. */
    @SuppressWarnings("unchecked")
    public ServerHost(Path jar, Path folder, boolean floodgate, boolean folia, Consumer<String> out) throws Exception {
        this.out = out;
        this.folia = folia;
        Thread[] thread = new Thread[1];
        this.main = Executors.newSingleThreadScheduledExecutor(task -> thread[0] = new Thread(task, "Server thread"));
        main.submit(() -> { }).get();
        this.mainThread = thread[0];
        this.console = (ConsoleCommandSender) sender("console", true, ConsoleCommandSender.class);
        try (JarFile file = new JarFile(jar.toFile()); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Bukkit.setServer(this);
        String name = (String) description.get("name");
        out.accept("Starting " + getName() + " " + getVersion() + (floodgate ? " with Floodgate" : ""));
        loader = new URLClassLoader(new URL[] {Hosts.url(jar)}, Hosts.parentLoader(floodgate, folia));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(),
                Hosts.logger(Logger.getAnonymousLogger(), "[" + name + "] ", out));
        onMain(() -> {
            plugin.onEnable();
            return null;
        });
        out.accept("Done; type: join NAME [IP|bedrock], quit NAME, /" + commands().keySet().iterator().next()
                + " ARGS, tab /COMMAND ARGS, stop");
    }

    /**
     * {@code java -cp radarlink-hosts.jar org.solrirel.link.stubs.ServerHost PLUGIN.jar FOLDER
     * [--floodgate] [--folia]}.
     */
    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args);
        if (args.length < 2) {
            System.err.println("usage: ServerHost PLUGIN.jar SERVER-FOLDER [--floodgate] [--folia]");
            System.exit(2);
        }
        ServerHost host = new ServerHost(Path.of(args[0]), Path.of(args[1]),
                flags.contains("--floodgate"), flags.contains("--folia"), Hosts.console());
        Hosts.readLines(host::command);
        host.stop();
    }

    /** A typed line; false once the server has stopped. */
    public boolean command(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "join":
                    Hosts.Join join = new Hosts.Join(words);
                    join(join.name, join.uuid, join.ip);
                    return true;
                case "quit":
                    quit(words[1]);
                    return true;
                case "tab":
                    out.accept("suggestions: " + onMain(() -> runCommand(Arrays.copyOfRange(words, 1, words.length), true)));
                    return true;
                case "stop":
                    stop();
                    return false;
                default:
                    if (words[0].startsWith("/")) {
                        onMain(() -> runCommand(words, false));
                    } else {
                        out.accept("Unknown command; type: join NAME [IP|bedrock], quit NAME, /COMMAND ARGS, tab /COMMAND ARGS, stop");
                    }
                    return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.accept("Missing a name");
            return true;
        }
    }

    /** A player joins: the join event reaches the listeners on the main thread. */
    public void join(String name, UUID uuid, String ip) {
        onMain(() -> {
            // The player's address always carries port 25565, where a real player's address holds
            // the port of the client's own connection.
            Online player = new Online(name, uuid, new InetSocketAddress(ip, 25565));
            players.put(name.toLowerCase(Locale.ROOT), player);
            out.accept(name + " joined the game");
            HandlerList.call(new PlayerJoinEvent(player.player));
            return null;
        });
    }

    public void quit(String name) {
        onMain(() -> {
            Online player = players.get(name.toLowerCase(Locale.ROOT));
            if (player != null) {
                HandlerList.call(new PlayerQuitEvent(player.player));
                players.remove(name.toLowerCase(Locale.ROOT));
                out.accept(name + " left the game");
            }
            return null;
        });
    }

    /** Carries this server's outgoing plugin messages to a proxy. */
    public void link(ProxyLink link) {
        this.proxy = link;
    }

    /** A plugin message from the proxy through the player's connection, for the incoming listeners. */
    public void toServer(String player, String channel, byte[] data) {
        main.execute(() -> {
            Online online = players.get(player.toLowerCase(Locale.ROOT));
            if (online == null) {
                return;
            }
            List<PluginMessageListenerRegistration> listeners;
            synchronized (incoming) {
                listeners = new ArrayList<>(incoming);
            }
            for (PluginMessageListenerRegistration registration : listeners) {
                if (registration.getChannel().equals(channel)) {
                    registration.getListener().onPluginMessageReceived(channel, online.player, data);
                }
            }
        });
    }

    /** Disables the plugin and shuts the server down. */
    public void stop() {
        if (main.isShutdown()) {
            return;
        }
        onMain(() -> {
            plugin.onDisable();
            HandlerList.unregisterAll(plugin);
            return null;
        });
        main.shutdown();
        Bukkit.setServer(null);
        try {
            loader.close();
        } catch (IOException e) {
            out.accept("Could not close the plugin jar: " + e);
        }
        out.accept("Server stopped");
    }

    private Object runCommand(String[] words, boolean complete) {
        String label = words[0].substring(1).toLowerCase(Locale.ROOT);
        Map<String, Object> command = commands().get(label);
        if (command == null) {
            out.accept("Unknown command. Type \"/help\" for help.");
            return Collections.emptyList();
        }
        CommandSender admin = (CommandSender) sender("admin", true, CommandSender.class);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) {
            return plugin.onTabComplete(admin, new Command(label), label, args);
        }
        if (!plugin.onCommand(admin, new Command(label), label, args)) {
            out.accept(String.valueOf(command.get("usage")).replace("<command>", label));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> commands() {
        return (Map<String, Map<String, Object>>) description.getOrDefault("commands", Collections.emptyMap());
    }

    private <T> T onMain(Callable<T> task) {
        try {
            return Thread.currentThread() == mainThread ? task.call() : main.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A command sender that prints what it is sent. */
    private Object sender(String name, boolean op, Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "sendMessage":
                    out.accept("[to " + name + "] " + args[0]);
                    return null;
                case "getName":
                    return name;
                case "hasPermission":
                    return op;
                case "toString":
                    return name;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    // ---- Server ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        players.values().forEach(player -> online.add(player.player));
        return Collections.unmodifiableList(online);
    }

    @Override
    public int getMaxPlayers() {
        // Always 20, where Bukkit reports the max-players setting from the server's configuration.
        return 20;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only prints the line and reports success, where Bukkit runs the command and returns
        // false when no command matches it.
        out.accept("[" + sender.getName() + " command] " + commandLine);
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public String getName() {
        return folia ? "Folia" : "CraftBukkit";
    }

    @Override
    public String getVersion() {
        return (folia ? "git-Folia-standin" : "git-Spigot-standin") + " (MC: 1.21.1)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    // ---- PluginManager ----

    @Override
    public void registerEvents(org.bukkit.event.Listener listener, Plugin owner) {
        HandlerList.register(listener, owner);
    }

    @Override
    public void callEvent(org.bukkit.event.Event event) {
        HandlerList.call(event);
    }

    // ---- Messenger ----

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        // Takes any channel name and keeps duplicates in the list, where Bukkit rejects channel
        // names that are not valid.
        synchronized (outgoing) {
            outgoing.add(channel);
        }
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(
            Plugin owner, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(owner, channel, listener);
        synchronized (incoming) {
            incoming.add(registration);
        }
        return registration;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin owner) {
        synchronized (incoming) {
            incoming.removeIf(registration -> registration.getPlugin() == owner);
        }
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin owner) {
        // The owner is ignored and every outgoing channel is cleared, where Bukkit removes only
        // the channels registered by the given plugin.
        synchronized (outgoing) {
            outgoing.clear();
        }
    }

    // ---- schedulers ----

    @Override
    public org.bukkit.scheduler.BukkitTask runTask(Plugin owner, Runnable task) {
        main.execute(task);
        return () -> 0;
    }

    @Override
    public void execute(Plugin owner, Runnable run) {
        main.execute(run);
    }

    /** A player online, with Paper's entity scheduler. */
    private final class Online implements EntityScheduler {
        final String name;
        final Player player;

        Online(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.player = (Player) java.lang.reflect.Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (self, method, args) -> {
                        switch (method.getName()) {
                            case "getName":
                            case "toString":
                                return name;
                            case "getUniqueId":
                                return uuid;
                            case "getAddress":
                                return address;
                            case "isOnline":
                                return players.get(name.toLowerCase(Locale.ROOT)) == this;
                            case "getScheduler":
                                return this;
                            case "hasPermission":
                                // A player's permission check is always false in this stub, where
                                // Bukkit decides it from the player's permissions and operator
                                // status.
                                return false;
                            case "sendMessage":
                                out.accept("[to " + name + "] " + args[0]);
                                return null;
                            case "sendPluginMessage":
                                sendPluginMessage((String) args[1], (byte[]) args[2]);
                                return null;
                            case "hashCode":
                                return System.identityHashCode(self);
                            case "equals":
                                return self == args[0];
                            default:
                                throw new UnsupportedOperationException(method.getName());
                        }
                    });
        }

        private void sendPluginMessage(String channel, byte[] data) {
            synchronized (outgoing) {
                if (!outgoing.contains(channel)) {
                    throw new IllegalArgumentException("Plugin channel not registered for outgoing messages: " + channel);
                }
            }
            ProxyLink link = proxy;
            if (link == null) {
                out.accept("[plugin message from " + name + " on " + channel + ": no proxy, dropped]");
            } else {
                link.fromServer(name, channel, data);
            }
        }

        @Override
        public boolean execute(Plugin owner, Runnable run, Runnable retired, long delay) {
            // The retired callback is never run, and a task scheduled before the player quits
            // still runs on the main thread, where Paper runs the retired callback instead once
            // the entity is removed before the task.
            if (players.get(name.toLowerCase(Locale.ROOT)) != this) {
                return false;
            }
            main.schedule(run, delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
            return true;
        }
    }
}
