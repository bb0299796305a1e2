/*
 * Test helper: a SolriRel API stand-in on a free loopback port, a folder per box with its
 * config.yml, and the console lines the hosts print, which a test waits for.
 */
package org.solrirel.link.stubs;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class Network implements Consumer<String>, AutoCloseable {

    static final String KEY = "rmc_" + "0123456789abcdefghijklmnopqrstuv";
    static final String SLUG = "test-server";
    static final Path PLUGIN = Path.of(System.getProperty("plugin.jar"));

    final Path root;
    final ApiStandIn api;
    private final List<String> lines = new ArrayList<>();
    private final List<Runnable> stops = new ArrayList<>();

    Network() throws IOException {
        root = Files.createTempDirectory("radarlink-test");
        api = new ApiStandIn(0, KEY, SLUG, this);
    }

    /**
     * Writes {@code box}/plugins/RadarLink/config.yml: {@code more}, then each API setting that
     * {@code more} does not set.
     */
    Path config(String box, String more) throws IOException {
        Path folder = root.resolve(box);
        Path data = Files.createDirectories(folder.resolve("plugins").resolve("RadarLink"));
        StringBuilder text = new StringBuilder(more);
        String[][] defaults = {{"config-version", "2"}, {"api-url", "\"http://127.0.0.1:" + api.port() + "\""},
            {"api-key", "\"" + KEY + "\""}, {"server-slug", SLUG}, {"vote-poll-interval", "30"}};
        for (String[] setting : defaults) {
            if (!("\n" + more).contains("\n" + setting[0] + ":")) {
                text.append('\n').append(setting[0]).append(": ").append(setting[1]);
            }
        }
        Files.writeString(data.resolve("config.yml"), text.append('\n').toString());
        return folder;
    }

    ServerHost server(Path folder, boolean floodgate, boolean folia) throws Exception {
        ServerHost host = new ServerHost(PLUGIN, folder, floodgate, folia, this);
        stops.add(host::stop);
        return host;
    }

    VelocityHost velocity(Path folder, Path server) throws Exception {
        VelocityHost host = new VelocityHost(PLUGIN, folder, false, server, this);
        stops.add(host::stop);
        return host;
    }

    BungeeHost bungee(Path folder, Path server) throws Exception {
        BungeeHost host = new BungeeHost(PLUGIN, folder, false, server, this);
        stops.add(host::stop);
        return host;
    }

    @Override
    public synchronized void accept(String line) {
        System.out.println(line);
        lines.add(line);
        notifyAll();
    }

    /** Waits up to 20 seconds for a line that holds {@code text}. */
    void await(String text) throws InterruptedException {
        await(text, 1);
    }

    /** Waits up to 20 seconds for {@code times} lines that hold {@code text}. */
    synchronized void await(String text, int times) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (count(text) < times) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                fail("not " + times + " lines with: " + text);
            }
            wait(left);
        }
    }

    synchronized int count(String text) {
        return (int) lines.stream().filter(line -> line.contains(text)).count();
    }

    @Override
    public void close() {
        stops.forEach(Runnable::run);
        api.stop();
    }
}
