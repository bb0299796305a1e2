/*
 * Stand-in for a Velocity proxy: a console program that does the proxy's part for one plugin jar.
 * It reads velocity-plugin.json, loads the main class in a class loader of its own, constructs it
 * with the ProxyServer, an slf4j Logger and the data directory plugins/<id> as Velocity injects
 * them, and delivers ProxyInitializeEvent and then each event to the @Subscribe methods in their
 * PostOrder. With --server FOLDER it runs the server host behind it in the same process and
 * carries plugin messages both ways. Typed lines: join NAME [IP|bedrock], quit NAME, /COMMAND
 * ARGS (as an admin), tab /COMMAND ARGS, server LINE, stop.
 */
package org.solrirel.link.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.LoggerFactory;

/** A Velocity proxy with one plugin, and optionally a server behind it. */
public final class VelocityHost implements ProxyServer, CommandManager, ChannelRegistrar, Hosts.ProxyConsole {

    private final Consumer<String> out;
    private final ExecutorService events = Executors.newSingleThreadExecutor(task -> new Thread(task, "Velocity event thread"));
    private final Map<String, Online> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final List<Object> listeners = new ArrayList<>();
    private final ConsoleCommandSource console;
    private final URLClassLoader loader;
    private final ServerHost server;

    /** Loads the plugin in {@code jar} with {@code folder} as the proxy folder; {@code serverFolder} may be null. */
    public VelocityHost(Path jar, Path folder, boolean floodgate, Path serverFolder, Consumer<String> out) throws Exception {
        this.out = out;
        this.console = (ConsoleCommandSource) source("console", ConsoleCommandSource.class);
        JsonObject description;
        try (JarFile file = new JarFile(jar.toFile());
             InputStream in = file.getInputStream(file.getEntry("velocity-plugin.json"))) {
            description = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        out.accept("Starting Velocity " + getVersion().getVersion() + (floodgate ? " with Floodgate" : ""));
        server = serverFolder == null ? null
                : new ServerHost(jar, serverFolder, floodgate, false, line -> out.accept("[server] " + line));
        loader = new URLClassLoader(new URL[] {Hosts.url(jar)}, Hosts.parentLoader(floodgate, false));
        Hosts.logger(Logger.getLogger(id), "[" + id + "] ", out);
        Object plugin = construct(loader.loadClass(description.get("main").getAsString()),
                LoggerFactory.getLogger(id), folder.resolve("plugins").resolve(id));
        listeners.add(plugin);
        if (server != null) {
            server.link(this::fromServer);
        }
        fire(new ProxyInitializeEvent());
        out.accept("Done; type: " + Hosts.PROXY_LINES);
    }

    /**
     * {@code java -cp radarlink-hosts.jar org.solrirel.link.stubs.VelocityHost PLUGIN.jar FOLDER
     * [--floodgate] [--server SERVER-FOLDER]}.
     */
    public static void main(String[] args) throws Exception {
        Hosts.startProxy("VelocityHost", args, VelocityHost::new);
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
        Online player = players.get(name.toLowerCase(Locale.ROOT));
        if (player != null) {
            if (server != null) {
                server.quit(player.name);
            }
            onEvents(() -> fire(new DisconnectEvent(player)));
            players.remove(player.name.toLowerCase(Locale.ROOT));
        }
    }

    /** Shuts the proxy down: ProxyShutdownEvent, then the server behind it. */
    @Override
    public void stop() {
        if (events.isShutdown()) {
            return;
        }
        onEvents(() -> fire(new ProxyShutdownEvent()));
        events.shutdown();
        if (server != null) {
            server.stop();
        }
        out.accept("Proxy stopped");
    }

    @Override
    public void join(Hosts.Join join) {
        String name = join.name;
        Online player = new Online(name, join.uuid, new InetSocketAddress(join.ip, 51234));
        players.put(name.toLowerCase(Locale.ROOT), player);
        out.accept(name + " logged in to the proxy");
        // Only PostLoginEvent is fired at login, and ServerPostConnectEvent only when a server
        // runs behind; Velocity also fires events such as LoginEvent and ServerConnectedEvent, and
        // a player here with no server behind never gets a current server.
        onEvents(() -> fire(new PostLoginEvent(player)));
        if (server != null) {
            server.join(name, join.uuid, join.ip);
            player.connection = new Connection(player);
            onEvents(() -> fire(new ServerPostConnectEvent(player)));
        }
    }

    /** A plugin message the server sends through a player: the plugin-message event, then the client. */
    private void fromServer(String name, String channel, byte[] data) {
        Online player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || player.connection == null) {
            return;
        }
        events.execute(() -> {
            ChannelIdentifier id = channels.stream().filter(c -> c.getId().equals(channel)).findFirst().orElse(null);
            PluginMessageEvent event = id == null ? null : new PluginMessageEvent(player.connection, player, id, data);
            if (event != null) {
                fire(event);
            }
            if (event == null || event.getResult().isAllowed()) {
                out.accept("[plugin message on " + channel + " forwarded to " + name + "'s client]");
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> run(String commandLine, boolean complete) {
        return (List<String>) onEvents(() -> {
            String[] words = commandLine.split("\\s+", -1);
            String alias = words[0].toLowerCase(Locale.ROOT);
            Command command = commands.get(alias);
            // Only a SimpleCommand is run here; a RawCommand or BrigadierCommand registered under
            // the alias is reported as unknown, while Velocity runs all three kinds.
            if (!(command instanceof SimpleCommand)) {
                out.accept("Unknown command.");
                return Collections.emptyList();
            }
            SimpleCommand simple = (SimpleCommand) command;
            CommandSource admin = (CommandSource) source("admin", CommandSource.class);
            SimpleCommand.Invocation invocation = invocation(admin, alias, Arrays.copyOfRange(words, 1, words.length));
            if (!simple.hasPermission(invocation)) {
                out.accept("[to admin] You do not have permission to run this command.");
            } else if (complete) {
                return simple.suggest(invocation);
            } else {
                simple.execute(invocation);
            }
            return Collections.emptyList();
        });
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String alias, String[] arguments) {
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }

            @Override
            public String alias() {
                return alias;
            }
        };
    }

    /** Delivers the event to each @Subscribe method that takes it, in PostOrder. */
    private Void fire(Object event) {
        // Handlers run one after another on the caller's thread, and only the plugin's main object
        // is ever in listeners; Velocity's event manager runs handlers on its own executor and
        // also serves listeners registered later.
        List<Object[]> subscribers = new ArrayList<>();
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    subscribers.add(new Object[] {subscribe.order(), listener, method});
                }
            }
        }
        subscribers.sort(Comparator.comparing(s -> (PostOrder) s[0]));
        for (Object[] subscriber : subscribers) {
            try {
                ((Method) subscriber[2]).invoke(subscriber[1], event);
            } catch (ReflectiveOperationException e) {
                out.accept("[ERROR] Couldn't pass " + event.getClass().getSimpleName() + " to the plugin: "
                        + (e.getCause() == null ? e : e.getCause()));
            }
        }
        return null;
    }

    /** Builds the plugin through its injected constructor, giving each parameter by its type. */
    private Object construct(Class<?> main, org.slf4j.Logger logger, Path dataDirectory) throws Exception {
        // The public constructor with the most parameters is taken, without looking for @Inject as
        // Velocity's Guice injection does; any parameter other than ProxyServer, an slf4j Logger
        // or a @DataDirectory Path throws here, where Velocity could inject more.
        Constructor<?> constructor = Arrays.stream(main.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        List<Object> values = new ArrayList<>();
        for (Parameter parameter : constructor.getParameters()) {
            if (parameter.getType() == ProxyServer.class) {
                values.add(this);
            } else if (parameter.getType() == org.slf4j.Logger.class) {
                values.add(logger);
            } else if (parameter.getType() == Path.class && parameter.isAnnotationPresent(DataDirectory.class)) {
                values.add(dataDirectory);
            } else {
                throw new IllegalStateException("Cannot inject " + parameter);
            }
        }
        return constructor.newInstance(values.toArray());
    }

    private <T> T onEvents(Callable<T> task) {
        return Hosts.await(events, task);
    }

    /** A command source that prints the text of what it is sent; the admin holds every permission. */
    private Object source(String name, Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "sendMessage":
                    out.accept("[to " + name + "] " + plain((Component) args[args.length - 1]));
                    return null;
                case "hasPermission":
                    return true;
                case "toString":
                    return name;
                // Any other method of the source interface throws here, while Velocity's sources
                // implement them all.
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    // ---- ProxyServer ----

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public ProxyConfig getConfiguration() {
        // The configuration is fixed in code; nothing is read from the proxy folder, where
        // Velocity reads velocity.toml.
        return () -> 500;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "Velocity Contributors", "3.4.0-standin");
    }

    // ---- CommandManager ----

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(Collections.singletonList(alias));
        Object[] plugin = new Object[1];
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                plugin[0] = owner;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new CommandMeta() {
                    @Override
                    public Collection<String> getAliases() {
                        return aliases;
                    }

                    @Override
                    public Object getPlugin() {
                        return plugin[0];
                    }
                };
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    /** Prints the command line; runs it when it names a registered command. */
    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        // The command runs on the calling thread and the future is already complete; hasPermission
        // is never asked, and the result is true whenever the alias is registered, even for a
        // command kind that is not run.
        out.accept("[" + source + " command] " + cmdLine);
        String[] words = cmdLine.strip().split("\\s+");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command instanceof SimpleCommand) {
            ((SimpleCommand) command).execute(invocation(source, words[0], Arrays.copyOfRange(words, 1, words.length)));
        }
        return CompletableFuture.completedFuture(command != null);
    }

    // ---- ChannelRegistrar ----

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    /** A player on the proxy. */
    private final class Online implements Player {
        final String name;
        final UUID uuid;
        final InetSocketAddress address;
        volatile Connection connection;

        Online(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(connection);
        }

        @Override
        public boolean hasPermission(String permission) {
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            out.accept("[to " + name + "] " + plain(message));
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // The message is only printed and nothing reaches a client, yet true is always
            // returned.
            out.accept("[plugin message on " + identifier.getId() + " sent to " + name + "'s client]");
            return true;
        }
    }

    /** A player's connection to the server behind the proxy. */
    private final class Connection implements ServerConnection {
        final Online player;

        Connection(Online player) {
            this.player = player;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            server.toServer(player.name, identifier.getId(), data);
            return true;
        }
    }
}
