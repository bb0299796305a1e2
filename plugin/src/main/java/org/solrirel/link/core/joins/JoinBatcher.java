/*
 * Buffers join entries in a deque guarded by its own lock and drains them through a JoinSender in
 * batches. add appends a join, evicting the oldest when the buffer is full, and hands one flush to
 * the executor once a batch's worth is waiting. flushScheduled stops a second flush from being
 * queued until the first one starts. flush alternates takeBatch and sendBatch until the queue is
 * empty, a send fails, or pausedUntil is still in the future. A failed batch is either requeued or
 * counted as dropped, and a rejected key pauses sending.
 */
package org.solrirel.link.core.joins;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.solrirel.link.core.RadarLogger;
import org.solrirel.link.core.api.ApiException;
import org.solrirel.link.core.api.JoinEntry;

/**
 * Batches player joins and sends them to Radar in bulk.
 *
 * <p>Joins are sent in batches of at most {@link #BATCH_SIZE}. Entries older
 * than {@link #MAX_AGE} are dropped, a rate limit response pauses sending, and
 * the buffer is capped at {@link #MAX_BUFFER} so the queue cannot grow without
 * bound while the API is unreachable.
 */
public final class JoinBatcher {

  private static final int BATCH_SIZE = 50;

  private static final Duration MAX_AGE = Duration.ofMinutes(10);

  private static final Duration AUTH_PAUSE = Duration.ofMinutes(5);
  /**
   * Joins kept while the connection or API is unavailable; beyond that the
   * oldest are dropped.
   */
  static final int MAX_BUFFER = 1000;

  private final JoinSender sender;
  private final Executor worker;
  private final Clock clock;
  private final RadarLogger log;

  private final Deque<JoinEntry> queue = new ArrayDeque<>();
  private final AtomicBoolean flushScheduled = new AtomicBoolean();
  /**
   * Instant.MIN means not paused; flush proceeds only while the current instant is not before
   * this.
   */
  private Instant pausedUntil = Instant.MIN;
  private boolean authWarned;
  /**
   * sent is guarded by this object's lock, while dropped is guarded by the queue lock.
   */
  private long sent;
  private long dropped;

  public JoinBatcher(JoinSender sender, Executor worker, Clock clock, RadarLogger log) {
    this.sender = sender;
    this.worker = worker;
    this.clock = clock;
    this.log = log;
  }

  /** Adds a join; flushes in the background once a full batch has accumulated. */
  public void add(JoinEntry join) {
    boolean full;
    synchronized (queue) {
      // Example: with 1000 joins buffered, a new join evicts the oldest one and counts it as
      // dropped, so the size stays at 1000.
      if (queue.size() >= MAX_BUFFER) {
        queue.pollFirst();
        dropped++;
      }
      queue.addLast(join);
      full = queue.size() >= BATCH_SIZE;
    }
    if (full && flushScheduled.compareAndSet(false, true)) {
      worker.execute(() -> {
        // The flag is cleared before flushing, so a full batch that builds up during this flush
        // schedules another run.
        flushScheduled.set(false);
        flush();
      });
    }
  }

  /** Sends everything that is due, as many batches as accumulated. Blocking. */
  public void flush() {
    // During a pause a flush sends nothing and leaves the queue untouched.
    while (!clock.instant().isBefore(pausedUntil)) {
      List<JoinEntry> batch = takeBatch();
      if (batch.isEmpty()) {
        return;
      }
      if (!sendBatch(batch)) {
        return;
      }
    }
  }

  /** Joins currently buffered. */
  public int pending() {
    synchronized (queue) {
      return queue.size();
    }
  }

  /** Joins Radar has accepted so far. */
  public synchronized long sentCount() {
    return sent;
  }

  /** Joins dropped so far (too old, buffer overflow, or refused). */
  long droppedCount() {
    synchronized (queue) {
      return dropped;
    }
  }

  /**
   * Removes up to one batch from the queue, dropping entries that aged out while
   * waiting.
   */
  private List<JoinEntry> takeBatch() {
    // The cutoff is computed once per batch. With MAX_AGE of ten minutes, any join stamped more
    // than ten minutes before this instant is dropped.
    Instant oldest = clock.instant().minus(MAX_AGE);
    List<JoinEntry> batch = new ArrayList<>(BATCH_SIZE);
    synchronized (queue) {
      while (!queue.isEmpty() && batch.size() < BATCH_SIZE) {
        JoinEntry next = queue.pollFirst();
        // Aged-out entries do not count toward the batch size, so the loop keeps pulling until it
        // has 50 fresh entries or the queue is empty.
        if (next.at().isBefore(oldest)) {
          dropped++;
          continue;
        }
        batch.add(next);
      }
    }
    return batch;
  }

  /** @return whether the batch was delivered and flushing can continue */
  private boolean sendBatch(List<JoinEntry> batch) {
    try {
      int accepted = sender.send(batch);
      synchronized (this) {
        sent += accepted;
      }
      // A successful send clears the flag, so a later key rejection logs its error again.
      authWarned = false;
      return true;
    } catch (ApiException e) {
      handleFailure(batch, e);
      return false;
    }
  }

  private void handleFailure(List<JoinEntry> batch, ApiException e) {
    if (e.transientFailure()) {
      // A transient failure keeps the entries. Only a rate limit also sets a pause, of
      // e.retryAfter(); other transient failures retry on the next flush.
      requeue(batch);
      if (e.kind() == ApiException.Kind.RATE_LIMITED) {
        pausedUntil = clock.instant().plus(e.retryAfter());
      }
      log.warn("Could not send " + batch.size()
          + " player joins, will retry: " + e.describe());
      return;
    }
    synchronized (queue) {
      // A non-transient failure counts the whole batch as dropped before choosing how to report
      // it.
      dropped += batch.size();
    }
    if (e.kind() == ApiException.Kind.UNAUTHORIZED || e.kind() == ApiException.Kind.FORBIDDEN) {
      pauseAfterRejectedKey(e);
      return;
    }
    // Not transient: re-sending would fail the same way.
    log.warn("The API refused " + batch.size()
        + " player joins: " + e.describe());
  }

  /** The key was rejected: back off for a while and say so once, not on every flush. */
  private void pauseAfterRejectedKey(ApiException e) {
    pausedUntil = clock.instant().plus(AUTH_PAUSE);
    if (!authWarned) {
      authWarned = true;
      log.error("The API rejected the key while sending joins ("
          + e.describe() + "). Check api-key and server-slug in config.yml.");
    }
  }

  /** Puts a failed batch back at the front, oldest first, within the buffer cap. */
  private void requeue(List<JoinEntry> batch) {
    synchronized (queue) {
      // Walking the batch backwards with addFirst restores its original order at the head of the
      // queue. Entries are added newest first, so once the cap is reached the remaining, older
      // entries of the batch are dropped.
      for (int i = batch.size() - 1; i >= 0; i--) {
        if (queue.size() >= MAX_BUFFER) {
          dropped++;
        } else {
          queue.addFirst(batch.get(i));
        }
      }
    }
  }
}
