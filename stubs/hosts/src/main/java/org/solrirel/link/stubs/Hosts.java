/*
 * What the host stand-ins share: the class loader a plugin is loaded in, which lets it see the
 * Floodgate and Folia stand-ins only when the host's flag asks for them; the plugin log printed as
 * console lines; and the loop that reads typed lines.
 */
package org.solrirel.link.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Helpers of the host stand-ins. */
final class Hosts {

    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    /** The copy of the Floodgate stand-in jar, once made. */
    private static Path floodgateJar;

    private Hosts() {}

    /**
     * The parent of a plugin's class loader: the host's classes without the Folia marker unless
     * {@code folia}, and with the Floodgate stand-in jar only when {@code floodgate}.
     */
    static ClassLoader parentLoader(boolean floodgate, boolean folia) {
        ClassLoader host = Hosts.class.getClassLoader();
        ClassLoader gate = new ClassLoader(host) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!folia && name.equals(FOLIA_MARKER)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        return floodgate ? new URLClassLoader(new URL[] {url(floodgateJar())}, gate) : gate;
    }

    /** The Floodgate stand-in jar, carried inside the host jar and copied out once. */
    static synchronized Path floodgateJar() {
        if (floodgateJar != null) {
            return floodgateJar;
        }
        try (InputStream in = Hosts.class.getResourceAsStream("/floodgate.jar")) {
            Path jar = Files.createTempFile("floodgate-standin", ".jar");
            jar.toFile().deleteOnExit();
            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
            floodgateJar = jar;
            return jar;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static URL url(Path path) {
        try {
            return path.toUri().toURL();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A logger whose records become console lines: level, the prefix and the message. */
    static Logger logger(Logger logger, String prefix, Consumer<String> out) {
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = record.getMessage();
                if (record.getParameters() != null) {
                    for (int i = 0; i < record.getParameters().length; i++) {
                        text = text.replace("{" + i + "}", String.valueOf(record.getParameters()[i]));
                    }
                }
                out.accept("[" + level(record.getLevel()) + "] " + prefix + text
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private static String level(Level level) {
        if (level.intValue() >= Level.SEVERE.intValue()) {
            return "ERROR";
        }
        return level.intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO";
    }

    /** Runs the task on the host's event thread and waits for its result. */
    static <T> T await(ExecutorService events, Callable<T> task) {
        try {
            return events.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands each typed line to the host until it answers false (stop) or input ends. */
    static void readLines(Predicate<String> host) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank() && !host.test(line.strip())) {
                return;
            }
        }
    }

    /** Prints to standard output, one line at a time. */
    static Consumer<String> console() {
        return line -> {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        };
    }

    /**
     * A typed {@code join NAME [IP|bedrock]}: a Bedrock player comes in under the Floodgate prefix
     * with a Floodgate-style UUID, whose upper 64 bits are 0; others get an offline-mode UUID.
     */
    static final class Join {
        final String name;
        final UUID uuid;
        final String ip;

        Join(String[] words) {
            boolean bedrock = words.length > 2 && words[2].equals("bedrock");
            name = bedrock ? "." + words[1] : words[1];
            uuid = bedrock ? new UUID(0, words[1].hashCode())
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ip = words.length > 2 && !bedrock ? words[2] : "127.0.0.1";
        }
    }

    /** What a proxy host does for the typed lines. */
    interface ProxyConsole {
        void join(Join join);

        void quit(String name);

        /** Runs a command line as an admin, or completes it; returns the suggestions. */
        List<String> run(String commandLine, boolean complete);

        /** The server host behind the proxy, or null. */
        ServerHost server();

        void stop();
    }

    static final String PROXY_LINES =
            "join NAME [IP|bedrock], quit NAME, /COMMAND ARGS, tab /COMMAND ARGS, server LINE, stop";

    /** Handles a line typed at a proxy host; false once it has stopped. */
    static boolean proxyLine(ProxyConsole proxy, String line, Consumer<String> out) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join":
                if (words.length < 2) {
                    out.accept("join NAME [IP|bedrock]");
                } else {
                    proxy.join(new Join(words));
                }
                return true;
            case "quit":
                if (words.length > 1) {
                    proxy.quit(words[1]);
                }
                return true;
            case "server":
                if (proxy.server() == null) {
                    out.accept("No server behind this proxy; start with --server FOLDER");
                } else {
                    proxy.server().command(line.substring("server".length()).strip());
                }
                return true;
            case "tab":
                out.accept("suggestions: " + proxy.run(line.substring("tab".length()).strip().substring(1), true));
                return true;
            case "stop":
                proxy.stop();
                return false;
            default:
                if (line.startsWith("/")) {
                    proxy.run(line.substring(1), false);
                } else {
                    out.accept("Unknown command; type: " + PROXY_LINES);
                }
                return true;
        }
    }

    /** The arguments of a proxy host: PLUGIN.jar FOLDER [--floodgate] [--server SERVER-FOLDER]. */
    static void startProxy(String name, String[] args, ProxyStarter starter) throws Exception {
        List<String> flags = Arrays.asList(args);
        int server = flags.indexOf("--server");
        if (args.length < 2 || server == args.length - 1) {
            System.err.println("usage: " + name + " PLUGIN.jar PROXY-FOLDER [--floodgate] [--server SERVER-FOLDER]");
            System.exit(2);
        }
        Consumer<String> out = console();
        ProxyConsole proxy = starter.start(Path.of(args[0]), Path.of(args[1]), flags.contains("--floodgate"),
                server < 0 ? null : Path.of(args[server + 1]), out);
        readLines(line -> proxyLine(proxy, line, out));
        proxy.stop();
    }

    /** Builds a proxy host. */
    interface ProxyStarter {
        ProxyConsole start(Path jar, Path folder, boolean floodgate, Path serverFolder, Consumer<String> out)
                throws Exception;
    }
}
