/*
 * Migration step that replaces the old reward-tiers list with vote-reward and streak-rewards YAML
 * bodies. When reward-tiers is present, apply always records its removal and then parses the valid
 * tiers. It writes new bodies only if at least one tier is valid and neither target key is already
 * present, and it adds a note in each of these cases. Parsing drops bad entries and repeated
 * streaks and sorts the rest by streak. moveTiers then sends streak 1 to vote-reward and every
 * other tier to a single streak-rewards list.
 */
package org.solrirel.link.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * {@code reward-tiers} becomes {@code vote-reward} and/or {@code streak-rewards}.
 *
 * <p>The streak 1 tier becomes {@code vote-reward}; every other tier becomes a
 * {@code streak-rewards} entry that repeats on every vote from its streak on.
 * Nothing is moved when {@code vote-reward} or {@code streak-rewards} is already
 * set.</p>
 */
final class RewardTiersStep implements ConfigMigrator.Step {

  private static final String TIERS = "reward-tiers";
  /**
   * The tier that is every vote and so becomes {@code vote-reward}.
   */
  private static final int VOTE_TIER_STREAK = 1;

  @Override
  public int from() {
    return 1;
  }

  @Override
  public void apply(Map<?, ?> root, ConfigMigrator.Rewrite rewrite) {
    if (!root.containsKey(TIERS)) {
      return;
    }
    // Removal is recorded before any check, so reward-tiers is dropped even when it is empty, not
    // a list, or ignored.
    rewrite.removed.add(TIERS);

    List<Tier> tiers = tiers(root.get(TIERS));
    if (tiers.isEmpty()) {
      rewrite.notes.add("removed the empty reward-tiers");
      return;
    }
    // If either target key is reported present, the tiers are discarded rather than merged into
    // it.
    if (ConfigMigrator.present(root.get("vote-reward"))
        || ConfigMigrator.present(root.get("streak-rewards"))) {
      rewrite.notes.add(
          "removed reward-tiers: vote-reward and streak-rewards were already set and used instead");
      return;
    }

    moveTiers(tiers, rewrite);
    rewrite.notes.add("reward-tiers moved: the streak 1 tier is now vote-reward, the other tiers"
        + " are streak-rewards with repeat-every: 1 (they run on top of the vote reward from that"
        + " day on); check the rewards");
  }

  private static void moveTiers(List<Tier> tiers,
      ConfigMigrator.Rewrite rewrite) {
    List<Tier> bonuses = new ArrayList<>();
    for (Tier tier : tiers) {
      if (tier.streak == VOTE_TIER_STREAK) {
        // tiers() keeps only one tier per streak, so at most one vote-reward body is written.
        rewrite.bodies.put("vote-reward", voteReward(tier));
      } else {
        bonuses.add(tier);
      }
    }
    // If streak 1 is the only tier, no streak-rewards body is written.
    if (!bonuses.isEmpty()) {
      rewrite.bodies.put("streak-rewards", streakRewards(bonuses));
    }
  }

  private static List<String> voteReward(Tier tier) {
    List<String> lines = new ArrayList<>();
    lines.add("vote-reward:");
    // A label that was missing or was not a string is null here, and its line is left out.
    if (tier.label != null) {
      lines.add("  label: " + ConfigMigrator.quote(tier.label));
    }
    lines.add("  commands:");
    for (String command : tier.commands) {
      lines.add("    - " + ConfigMigrator.quote(command));
    }
    return lines;
  }

  private static List<String> streakRewards(List<Tier> tiers) {
    List<String> lines = new ArrayList<>();
    lines.add("streak-rewards:");
    for (Tier tier : tiers) {
      // repeat-every: 1 makes these run on every vote from their streak on,
      // on top of the vote reward.
      lines.add("  - streak: " + tier.streak);
      lines.add("    repeat-every: 1");
      if (tier.label != null) {
        lines.add("    label: " + ConfigMigrator.quote(tier.label));
      }
      lines.add("    commands:");
      for (String command : tier.commands) {
        lines.add("      - " + ConfigMigrator.quote(command));
      }
    }
    return lines;
  }

  /**
   * Reads the old tier list, skipping invalid entries and repeated streaks, sorted
   * by streak.
   */
  private static List<Tier> tiers(Object raw) {
    List<Tier> tiers = new ArrayList<>();
    if (!(raw instanceof List)) {
      return tiers;
    }
    Set<Integer> streaks = new HashSet<>();
    for (Object item : (List<?>) raw) {
      Optional<Tier> tier = Tier.of(item);
      // streaks.add returns false for a streak already seen, so the first valid tier with a given
      // streak wins. An invalid entry never claims its streak.
      if (tier.isPresent() && streaks.add(tier.get().streak)) {
        tiers.add(tier.get());
      }
    }
    // Example: tiers with streaks 7, 1 and 3 come out as 1, 3, 7, so streak-rewards is written in
    // ascending order.
    tiers.sort(Comparator.comparingInt(t -> t.streak));
    return tiers;
  }

  private static final class Tier {

    final int streak;
    final List<String> commands;
    final String label;

    private Tier(int streak, List<String> commands, String label) {
      this.streak = streak;
      this.commands = commands;
      this.label = label;
    }

    static Optional<Tier> of(Object raw) {
      if (!(raw instanceof Map)) {
        return Optional.empty();
      }
      Map<?, ?> map = (Map<?, ?>) raw;
      Object streak = map.get("streak");
      List<String> commands = commands(map.get("commands"));
      // Dropped here: a streak that is not an Integer (such as the quoted string "3"), a streak
      // below 1, and a tier with no non-blank command.
      if (!(streak instanceof Integer) || (Integer) streak < 1 || commands.isEmpty()) {
        return Optional.empty();
      }
      Object label = map.get("label");
      return Optional.of(new Tier((Integer) streak, commands,
          label instanceof String ? (String) label : null));
    }

    private static List<String> commands(Object raw) {
      // A single string counts as a one-command list and any other type gives no commands.
      // Non-string and blank items are skipped, and kept items are not trimmed.
      List<?> items = raw instanceof List ? (List<?>) raw
          : raw instanceof String ? Collections.singletonList(raw)
              : Collections.emptyList();
      List<String> commands = new ArrayList<>();
      for (Object item : items) {
        if (item instanceof String && !((String) item).trim().isEmpty()) {
          commands.add((String) item);
        }
      }
      return commands;
    }
  }
}
