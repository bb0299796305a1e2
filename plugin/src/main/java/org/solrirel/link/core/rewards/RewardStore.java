/*
 * Keeps the persistent reward state in memory and mirrors it to one JSON file: a queue of rewards
 * waiting for offline players, a map from vote id to the time it was handled, and bonus claims
 * keyed by player and streak. Every public method is synchronized on the store, and each one that
 * changes state ends with save, which rewrites the whole file from memory. load reads the file
 * once, prune ages out old entries, and claim lets only one vote per player, streak and 24 hours
 * take a streak bonus.
 */
package org.solrirel.link.core.rewards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.io.TextFiles;
import org.solrirel.link.lib.gson.Gson;
import org.solrirel.link.lib.gson.GsonBuilder;
import org.solrirel.link.lib.gson.JsonArray;
import org.solrirel.link.lib.gson.JsonElement;
import org.solrirel.link.lib.gson.JsonObject;
import org.solrirel.link.lib.gson.JsonParser;

/**
 * The reward state kept in {@code rewards.json}.
 * <p>
 * Three sets are kept:
 * <ul>
 *     <li>the queue of rewards still owed for players who are offline,</li>
 *     <li>the markers of votes that are fully handled,</li>
 *     <li>the streak bonuses already given per player and streak.</li>
 * </ul>
 * <p>
 * Every change is written to the file right away.
 */
public final class RewardStore implements BonusGuard {

    public static final String FILE_NAME = "rewards.json";

    /**
     * The on-disk format version written to the file.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Handled markers and bonus claims older than this are dropped.
     */
    private static final Duration HANDLED_RETENTION = Duration.ofDays(35);

    /**
     * Queued rewards that waited this long for their player are given up on, see {@link #prune()}.
     */
    private static final Duration QUEUE_RETENTION = Duration.ofDays(30);

    /**
     * Two different votes closer together than this cannot both get the bonus of the same
     * {@code (player, streak)}.
     */
    private static final Duration BONUS_WINDOW = Duration.ofHours(24);

    /**
     * A hard cap on the queue; every vote beyond the cap stays pending on the site.
     */
    private static final int MAX_QUEUED = 10_000;

    /**
     * Pretty printing keeps the file readable by hand. GSON only serializes the tree that save
     * builds.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Every timestamp and retention cutoff comes from this clock, and so does the suffix of a
     * moved-aside file.
     */
    private final Clock clock;
    private final RadarLogger log;

    /**
     * Kept in insertion order, so queuedFor returns the oldest rewards first as long as rewards
     * are only appended.
     */
    private final List<Reward> queued = new ArrayList<>();
    private final Map<String, Instant> handled = new LinkedHashMap<>();
    /**
     * Keyed by the lowercased player, a bar and the streak, for example "steve|7"; only the latest
     * claim per key is kept.
     */
    private final Map<String, BonusClaim> bonuses = new LinkedHashMap<>();

    private RewardStore(Path file, Clock clock, RadarLogger log) {
        this.file = file;
        this.clock = clock;
        this.log = log;
    }

    /**
     * Reads the store beneath {@code dataDirectory}; starts empty if there is no file yet.
     */
    public static RewardStore load(Path dataDirectory, Clock clock, RadarLogger log) {
        // The file is read before the store is returned, so no caller sees a half-loaded store.
        RewardStore store = new RewardStore(dataDirectory.resolve(FILE_NAME), clock, log);
        store.read();
        return store;
    }

    // ── handled markers ───────────────────────────────────────────────────────

    /**
     * Whether the vote has been fully handled already.
     */
    public synchronized boolean isHandled(String voteId) {
        return handled.containsKey(voteId);
    }

    /**
     * Whether a reward of the vote is already in the queue.
     */
    public synchronized boolean isQueued(String voteId) {
        // A linear scan, which the MAX_QUEUED cap keeps bounded.
        return queued.stream().anyMatch(reward -> reward.voteId().equals(voteId));
    }

    /**
     * Marks a vote as fully handled.
     */
    public synchronized void markHandled(String voteId) {
        // Marking the same vote again refreshes its time and so restarts its retention.
        handled.put(voteId, clock.instant());
        save();
    }

    // ── queue ─────────────────────────────────────────────────────────────────

    /**
     * Queues a reward for a player who is currently offline.
     *
     * @return {@code true} if the reward was queued or was already queued or handled; {@code false} if the queue
     * is full.
     */
    public synchronized boolean enqueue(Reward reward) {
        // A vote already queued or handled counts as success without a second entry, so offering
        // the same vote again never duplicates a reward.
        if (isQueued(reward.voteId()) || handled.containsKey(reward.voteId())) {
            return true;
        }
        // At the cap, nothing is stored or saved.
        if (queued.size() >= MAX_QUEUED) {
            log.warn("The offline reward queue is full (" + MAX_QUEUED + "); vote " + reward.voteId()
                     + " stays pending on the site");
            return false;
        }
        queued.add(reward);
        save();
        return true;
    }

    /**
     * The queued rewards whose player matches {@code nickMatches}, oldest first.
     */
    public synchronized List<Reward> queuedFor(Predicate<String> nickMatches) {
        // Returns a new list, so the caller can walk it after the lock is released while the queue
        // keeps changing.
        List<Reward> matching = new ArrayList<>();
        for (Reward reward : queued) {
            if (nickMatches.test(reward.nick())) {
                matching.add(reward);
            }
        }
        return matching;
    }

    /**
     * Finishes a queued reward: removes it from the queue and marks the vote as handled.
     */
    public synchronized void complete(String voteId) {
        // Removes every queued entry of that vote. The vote is marked handled even if it was never
        // queued.
        queued.removeIf(reward -> reward.voteId().equals(voteId));
        handled.put(voteId, clock.instant());
        save();
    }

    // ── bonus guard ───────────────────────────────────────────────────────────

    /**
     * Claims the streak bonus of {@code (player, streak)}. The same vote may claim it again; a different vote
     * within {@link #BONUS_WINDOW} of the previous claim may not.
     *
     * @return Whether the caller may give the bonus.
     * @see BonusGuard#claim
     */
    @Override
    public synchronized boolean claim(String player, int streak, Instant votedAt, String voteId) {
        // Lowercasing makes "Steve" and "steve" share one claim.
        String key = player.toLowerCase(Locale.ROOT) + "|" + streak;
        BonusClaim previous = bonuses.get(key);
        // A repeat claim by the same vote succeeds without a write, so a retried delivery still
        // gets its bonus.
        if (previous != null && previous.voteId.equals(voteId)) {
            return true;
        }
        // abs() measures the gap in both directions. A claim for a vote at 10:00 blocks a
        // different vote at 20:00 the same day, and one at 20:00 the day before (10 hours), but a
        // vote 30 hours later gets the bonus.
        if (previous != null && Duration.between(previous.votedAt, votedAt).abs().compareTo(BONUS_WINDOW) < 0) {
            return false;
        }
        // The new claim replaces the old one, so the next 24-hour window is measured from this
        // vote.
        bonuses.put(key, new BonusClaim(votedAt, voteId));
        save();
        return true;
    }

    public synchronized int queuedCount() {
        return queued.size();
    }

    // ── pruning ───────────────────────────────────────────────────────────────

    /**
     * Drops expired handled markers, bonus claims and queued rewards.
     */
    public synchronized void prune() {
        Instant now = clock.instant();
        Instant handledCutoff = now.minus(HANDLED_RETENTION);
        // removeIf on the values view removes whole map entries. Handled markers expire by the
        // time they were marked, claims by their vote time.
        boolean changed = handled.values().removeIf(at -> at.isBefore(handledCutoff));
        changed |= bonuses.values().removeIf(claim -> claim.votedAt.isBefore(handledCutoff));
        // For example, a reward queued 31 days ago is dropped and one queued 29 days ago stays.
        changed |= dropExpiredQueue(now.minus(QUEUE_RETENTION));
        // One save covers all three removals, and nothing is written if nothing expired.
        if (changed) {
            save();
        }
    }

    private boolean dropExpiredQueue(Instant cutoff) {
        boolean dropped = false;
        Iterator<Reward> it = queued.iterator();
        while (it.hasNext()) {
            Reward reward = it.next();
            if (reward.queuedAt().isBefore(cutoff)) {
                log.warn("Dropping the reward for vote " + reward.voteId() + " by " + reward.nick()
                         + ": the player did not join for " + QUEUE_RETENTION.toDays() + " days");
                it.remove();
                dropped = true;
            }
        }
        return dropped;
    }

    // ── persistence ───────────────────────────────────────────────────────────

    /**
     * Loads the file; an unreadable file is moved aside and the store starts empty.
     */
    private void read() {
        // With no file, the store stays empty and no file exists until the first change.
        if (!Files.exists(file)) {
            return;
        }
        try {
            // A root that is not an object, a missing field or a bad timestamp throws a
            // RuntimeException and is handled by moveAside just like an I/O error.
            JsonObject root = JsonParser.parseString(TextFiles.readUtf8(file)).getAsJsonObject();
            // A missing section comes back as null, and its reader skips it.
            readQueued(root.getAsJsonArray("queued"));
            readHandled(root.getAsJsonObject("handled"));
            readBonuses(root.getAsJsonObject("bonuses"));
        } catch (IOException | RuntimeException e) {
            moveAside(e);
        }
    }

    private void moveAside(Exception cause) {
        // The millisecond suffix gives each broken copy its own name.
        Path broken = file.resolveSibling(FILE_NAME + ".broken-" + clock.millis());
        log.error("Cannot read " + FILE_NAME + ", starting with an empty reward queue; the old file is kept as "
                  + broken.getFileName(), cause);
        // A read that fails partway may already have filled some collections, so all three are
        // cleared to start truly empty.
        queued.clear();
        handled.clear();
        bonuses.clear();
        try {
            // A failed move is only logged, and the store still starts empty.
            Files.move(file, broken, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Cannot move the unreadable " + FILE_NAME + " aside", e);
        }
    }

    private void readQueued(JsonArray items) {
        if (items == null) {
            return;
        }
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            Instant queuedAt = Instant.parse(o.get("queued_at").getAsString());
            // A missing or null voted_at falls back to the queue time, the same default the
            // four-argument Reward constructor uses.
            JsonElement votedAt = o.get("voted_at");
            queued.add(new Reward(
                    o.get("vote_id").getAsString(),
                    o.get("nick").getAsString(),
                    o.get("streak").getAsInt(),
                    queuedAt,
                    votedAt == null || votedAt.isJsonNull() ? queuedAt : Instant.parse(votedAt.getAsString())));
        }
    }

    private void readHandled(JsonObject items) {
        if (items == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            // Each value must be an ISO-8601 instant, the form that Instant.toString writes in
            // handledJson.
            handled.put(e.getKey(), Instant.parse(e.getValue().getAsString()));
        }
    }

    private void readBonuses(JsonObject items) {
        if (items == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            bonuses.put(e.getKey(), new BonusClaim(
                    Instant.parse(o.get("voted_at").getAsString()),
                    o.get("vote_id").getAsString()));
        }
    }

    /**
     * Writes the whole store to the file.
     */
    private void save() {
        // The whole store is rewritten on every change, so the cost grows with the queue and both
        // maps.
        JsonObject root = new JsonObject();
        root.addProperty("version", FORMAT_VERSION);
        root.add("queued", queuedJson());
        root.add("handled", handledJson());
        root.add("bonuses", bonusesJson());
        write(GSON.toJson(root));
    }

    private JsonArray queuedJson() {
        JsonArray items = new JsonArray();
        for (Reward reward : queued) {
            JsonObject o = new JsonObject();
            o.addProperty("vote_id", reward.voteId());
            o.addProperty("nick", reward.nick());
            o.addProperty("streak", reward.streak());
            o.addProperty("queued_at", reward.queuedAt().toString());
            // voted_at is always written, so a file saved here never needs the fallback in
            // readQueued.
            o.addProperty("voted_at", reward.votedAt().toString());
            items.add(o);
        }
        return items;
    }

    private JsonObject handledJson() {
        JsonObject items = new JsonObject();
        handled.forEach((voteId, at) -> items.addProperty(voteId, at.toString()));
        return items;
    }

    private JsonObject bonusesJson() {
        JsonObject items = new JsonObject();
        bonuses.forEach((key, claim) -> {
            JsonObject o = new JsonObject();
            o.addProperty("voted_at", claim.votedAt.toString());
            o.addProperty("vote_id", claim.voteId);
            items.add(key, o);
        });
        return items;
    }

    private void write(String json) {
        try {
            // Creates the data directory on the first save, because load never creates it.
            Files.createDirectories(file.getParent());
            TextFiles.writeUtf8Atomically(file, json);
        } catch (IOException e) {
            // Write errors are logged, not thrown; the in-memory state stays as it is.
            log.error("Cannot save " + FILE_NAME, e);
        }
    }

    /**
     * A bonus claimed by one vote.
     */
    private static final class BonusClaim {

        final Instant votedAt;
        final String voteId;

        BonusClaim(Instant votedAt, String voteId) {
            this.votedAt = votedAt;
            this.voteId = voteId;
        }
    }
}
