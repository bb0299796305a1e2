/*
 * Splits config text into a header plus an insertion-ordered map of top-level key blocks, and
 * rebuilds text from such blocks in whatever order the caller passes. Each block holds the comment
 * group above its key and the key's own lines. parse finds every key line first, then hands the
 * lines between consecutive keys to split; the trailing comment group split returns becomes the
 * following block's comments. Lines before the first key are split the same way into the header
 * and the first key's comments. Every stored list is a fresh copy with its leading and trailing
 * blank lines trimmed.
 */
package org.solrirel.link.core.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A config text split into top-level blocks, so it can be reassembled with the
 * comments kept next to the keys they belong to.
 *
 * <p>A top-level key starts a line with no leading whitespace
 * ({@code ^([A-Za-z0-9_-]+)\s*:}). Each block owns the lines up to the next key:
 * its own body, then, after a blank line, a trailing comment group that belongs
 * to the next block.
 */
final class ConfigTemplate {

  /**
   * A comment line never matches because # is outside the character class, and an indented key
   * never matches because the key must start the line.
   */
  private static final Pattern KEY_LINE = Pattern.compile("^([A-Za-z0-9_-]+)\\s*:.*$");

  /** Lines before the first key that are not the first key's comments. */
  final List<String> header;
  /** Top-level key → its block. */
  final Map<String, Block> blocks;

  private ConfigTemplate(List<String> header, Map<String, Block> blocks) {
    this.header = header;
    this.blocks = blocks;
  }

  static final class Block {

    /** Comment lines directly above the key, belonging to it. */
    final List<String> comments;
    /** The key line and the lines that belong to it. */
    final List<String> body;

    Block(List<String> comments, List<String> body) {
      this.comments = comments;
      this.body = body;
    }
  }

  static ConfigTemplate parse(String text) {
    // The -1 limit keeps trailing empty strings, so the line indexes match the text; the blank
    // lines this adds are trimmed later.
    List<String> lines =
        Arrays.asList(text.replace("\r\n", "\n").split("\n", -1));
    List<Integer> starts = new ArrayList<>();
    List<String> keys = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = KEY_LINE.matcher(lines.get(i));
      if (m.matches()) {
        starts.add(i);
        keys.add(m.group(1));
      }
    }
    if (starts.isEmpty()) {
      // With no key at all, the whole trimmed text is the header.
      return new ConfigTemplate(trimBlank(lines), new LinkedHashMap<>());
    }

    Split prefix = split(lines.subList(0, starts.get(0)));
    List<String> comments = prefix.next;
    Map<String, Block> blocks = new LinkedHashMap<>();
    for (int k = 0; k < starts.size(); k++) {
      // A block runs up to the next key line, or to the end of the text for the last key.
      int end = k + 1 < starts.size() ? starts.get(k + 1) : lines.size();
      Split rest = split(lines.subList(starts.get(k) + 1, end));
      List<String> body = new ArrayList<>();
      body.add(lines.get(starts.get(k)));
      body.addAll(rest.own);
      // A repeated key replaces the earlier block but keeps the earlier key's position in the
      // LinkedHashMap.
      blocks.put(keys.get(k), new Block(comments, trimBlank(body)));
      comments = rest.next;
    }
    return new ConfigTemplate(trimBlank(prefix.own), blocks);
  }

  /**
   * Reassemble a config from blocks in the given order: the header, then each
   * block's comments and body separated by a single blank line.
   */
  static String render(List<String> header, List<Map.Entry<String, Block>> ordered) {
    StringBuilder out = new StringBuilder();
    appendLines(out, header);
    for (Map.Entry<String, Block> entry : ordered) {
      // Skipping this while nothing has been written stops an empty header from producing a
      // leading blank line; every line already ends in a newline, so the output ends with one.
      if (out.length() > 0) {
        out.append('\n');
      }
      appendLines(out, entry.getValue().comments);
      appendLines(out, entry.getValue().body);
    }
    return out.toString();
  }

  /** Lines a block owns, and the comments that introduce the next one. */
  private static final class Split {

    final List<String> own;
    final List<String> next;

    Split(List<String> own, List<String> next) {
      this.own = own;
      this.next = next;
    }
  }

  /**
   * Split the lines that follow a key into the block's own lines and the comment
   * group above the next key. Trailing comments that directly follow the block's
   * last content line stay with the block; those after the first blank line
   * belong to the next key.
   */
  private static Split split(List<String> lines) {
    int tail = lines.size();
    // Example: for the lines after a key ["  a: 1", "# note", "", "# next", ""], tail stops at 1,
    // then blank moves past "# note" to 2, so own is ["  a: 1", "# note"] and next is ["# next"].
    // Only lines with # in the first column count as comments, so an indented comment is content.
    while (tail > 0 && isBlankOrComment(lines.get(tail - 1))) {
      tail--;
    }
    int blank = tail;
    // If no blank line follows the last content, blank reaches the end, every line stays with this
    // block, and next is empty.
    while (blank < lines.size() && !isBlank(lines.get(blank))) {
      blank++;
    }
    List<String> own = new ArrayList<>(lines.subList(0, blank));
    List<String> next = trimBlank(lines.subList(blank, lines.size()));
    return new Split(own, next);
  }

  private static void appendLines(StringBuilder out, List<String> lines) {
    for (String line : lines) {
      out.append(line).append('\n');
    }
  }

  private static List<String> trimBlank(List<String> lines) {
    int from = 0;
    int to = lines.size();
    while (from < to && isBlank(lines.get(from))) {
      from++;
    }
    while (to > from && isBlank(lines.get(to - 1))) {
      to--;
    }
    return new ArrayList<>(lines.subList(from, to));
  }

  private static boolean isBlankOrComment(String line) {
    return isBlank(line) || line.startsWith("#");
  }

  private static boolean isBlank(String line) {
    return line.trim().isEmpty();
  }
}
