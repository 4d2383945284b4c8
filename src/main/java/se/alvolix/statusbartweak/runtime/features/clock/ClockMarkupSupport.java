/*
 * Parses single tag literals into ParsedTag values and applies them to a TagState stack, writing
 * matching open and close literals to an output builder. When the builder is null, only the stack
 * changes. Opening a tag of category FONT_COLOR or FONT_FACE first closes the innermost open tag
 * of the same category, so each such open leaves at most one tag of that category on the stack. A
 * closing tag closes the innermost open tag of that name and throws IllegalArgumentException when
 * none is open.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for parsing and balancing the small subset of markup used in clock patterns.
 *
 * <p>Open tags are tracked on a {@link TagState} stack so they can be closed at the end of a
 * segment ({@link #closeAllOpenTags}) and reopened on continuation lines ({@link #appendOpenTags}).
 * Pipes ({@link #findPipePositions}) and seconds ({@link #containsSecondsPattern}) are only
 * looked for outside tags and single quotes.
 */
final class ClockMarkupSupport {
  private ClockMarkupSupport() {
  }

  /**
   * Only FONT_COLOR and FONT_FACE change behavior: opening one closes the last open tag of the
   * same category, and closeAllFontTags closes both kinds.
   */
  enum TagCategory { OTHER, FONT_COLOR, FONT_FACE }

  /**
   * closeLiteral is built from the lowercased name, so the close tag is lowercase whatever case
   * the source used.
   */
  static final class OpenTag {
    final String name;
    final String openLiteral;
    final String closeLiteral;
    final TagCategory category;

    OpenTag(String name, String openLiteral, String closeLiteral, TagCategory category) {
      this.name = name;
      this.openLiteral = openLiteral;
      this.closeLiteral = closeLiteral;
      this.category = category != null ? category : TagCategory.OTHER;
    }
  }

  static final class TagState {
    /**
     * Open tags in opening order, innermost last.
     */
    final ArrayList<OpenTag> stack = new ArrayList<>();

    TagState() {
    }

    /**
     * Copies the source's list, so opening or closing tags on the copy leaves the source's stack
     * unchanged; the OpenTag entries are shared but have only final fields. A null source gives an
     * empty stack.
     */
    TagState(TagState source) {
      if (source != null) {
        stack.addAll(source.stack);
      }
    }
  }

  static final class ParsedTag {
    final boolean closing;
    final boolean selfClosing;
    final String name;
    final String literal;
    final TagCategory category;

    ParsedTag(boolean closing, boolean selfClosing, String name, String literal, TagCategory category) {
      this.closing = closing;
      this.selfClosing = selfClosing;
      this.name = name != null ? name : "";
      this.literal = literal != null ? literal : "";
      this.category = category != null ? category : TagCategory.OTHER;
    }
  }

  static void appendOpenTags(StringBuilder output, TagState state) {
    // Writes the open literals outermost first, so the reopened nesting matches the original.
    for (OpenTag openTag : state.stack) {
      output.append(openTag.openLiteral);
    }
  }

  static void closeAllOpenTags(StringBuilder output, TagState state) {
    // Closes innermost first so the emitted close tags nest properly, then empties the stack.
    for (int index = state.stack.size() - 1; index >= 0; index--) {
      output.append(state.stack.get(index).closeLiteral);
    }
    state.stack.clear();
  }

  static void closeAllFontTags(StringBuilder output, TagState state) {
    // Counting down keeps the indexes of entries not yet visited valid after remove. Only font
    // tags go, so a stack of b, color font, i emits only the font close and leaves b and i open.
    for (int index = state.stack.size() - 1; index >= 0; index--) {
      OpenTag openTag = state.stack.get(index);
      if (openTag.category == TagCategory.FONT_COLOR || openTag.category == TagCategory.FONT_FACE) {
        output.append(openTag.closeLiteral);
        state.stack.remove(index);
      }
    }
  }

  /**
   * A tag with an empty name is ignored, and a self-closing tag such as br is written out but
   * never pushed on the stack.
   */
  static void applyParsedTag(StringBuilder output, TagState state, ParsedTag tag) {
    if (isEmpty(tag.name)) {
      return;
    }
    if (tag.selfClosing) {
      if (output != null) {
        output.append(tag.literal);
      }
      return;
    }
    if (tag.closing) {
      closeTag(output, state, tag.name);
      return;
    }
    openTag(output, state, tag.name, tag.literal, tag.category);
  }

  static void consumeTagLiteral(TagState state, String literal) {
    // Only the stack changes; an unparsable literal throws here, and an unmatched close throws
    // from closeTag.
    ParsedTag parsedTag = parseTagLiteral(literal);
    if (parsedTag == null) {
      throw new IllegalArgumentException("Malformed tag");
    }
    applyParsedTag(null, state, parsedTag);
  }

  private static void openTag(StringBuilder output, TagState state, String name, String openLiteral, TagCategory category) {
    // For example, opening a blue color font while a red one is open emits the red close before
    // the blue open, and the stack keeps only the blue entry.
    if (isEmpty(name) || isEmpty(openLiteral)) {
      return;
    }
    if (category == TagCategory.FONT_COLOR) {
      closeLastCategory(output, state, TagCategory.FONT_COLOR);
    } else if (category == TagCategory.FONT_FACE) {
      closeLastCategory(output, state, TagCategory.FONT_FACE);
    }
    if (output != null) {
      output.append(openLiteral);
    }
    state.stack.add(new OpenTag(name, openLiteral, "</" + name + ">", category));
  }

  private static void closeTag(StringBuilder output, TagState state, String name) {
    if (isEmpty(name)) {
      return;
    }
    // The matched tag need not be on top; tags opened after it stay on the stack.
    String normalizedName = name.toLowerCase(Locale.ROOT);
    if ("font".equals(normalizedName)) {
      for (int index = state.stack.size() - 1; index >= 0; index--) {
        OpenTag openTag = state.stack.get(index);
        if ("font".equals(openTag.name)) {
          if (output != null) {
            output.append(openTag.closeLiteral);
          }
          state.stack.remove(index);
          return;
        }
      }
      throw new IllegalArgumentException("Unmatched closing tag");
    }
    for (int index = state.stack.size() - 1; index >= 0; index--) {
      OpenTag openTag = state.stack.get(index);
      if (normalizedName.equals(openTag.name)) {
        if (output != null) {
          output.append(openTag.closeLiteral);
        }
        state.stack.remove(index);
        return;
      }
    }
    throw new IllegalArgumentException("Unmatched closing tag");
  }

  /**
   * Closes at most one tag, the innermost of the category, and does nothing when none is open.
   */
  private static void closeLastCategory(StringBuilder output, TagState state, TagCategory category) {
    for (int index = state.stack.size() - 1; index >= 0; index--) {
      OpenTag openTag = state.stack.get(index);
      if (openTag.category == category) {
        if (output != null) {
          output.append(openTag.closeLiteral);
        }
        state.stack.remove(index);
        return;
      }
    }
  }

  /**
   * Returns null for empty input, for text not wrapped in angle brackets, or for any shape the
   * patterns below do not fit.
   */
  static ParsedTag parseTagLiteral(String literal) {
    if (isEmpty(literal)) {
      return null;
    }
    String trimmed = literal.trim();
    if (!trimmed.startsWith("<") || !trimmed.endsWith(">")) {
      return null;
    }
    // br is checked first so that it counts as self-closing even without a slash.
    if (trimmed.matches("(?i)<\\s*br\\s*/?\\s*>")) {
      return new ParsedTag(false, true, "br", trimmed, TagCategory.OTHER);
    }
    if (trimmed.matches("(?i)<\\s*/\\s*([a-z0-9_-]+)\\s*>")) {
      String name = trimmed.replaceAll("(?i)<\\s*/\\s*([a-z0-9_-]+)\\s*>", "$1").toLowerCase(Locale.ROOT);
      return new ParsedTag(true, false, name, trimmed, TagCategory.OTHER);
    }
    // This check must come before the open-tag match, whose attribute group would also take the
    // trailing slash, so b-slash would become an open tag.
    if (trimmed.matches("(?i)<\\s*([a-z0-9_-]+)(?:\\s+[^>]*)?/\\s*>")) {
      String name = trimmed.replaceAll("(?i)<\\s*([a-z0-9_-]+)(?:\\s+[^>]*)?/\\s*>", "$1").toLowerCase(Locale.ROOT);
      return new ParsedTag(false, true, name, trimmed, TagCategory.OTHER);
    }
    Matcher openMatcher = Pattern.compile("(?i)<\\s*([a-z0-9_-]+)([^>]*)>").matcher(trimmed);
    if (!openMatcher.matches()) {
      return null;
    }
    String name = openMatcher.group(1).toLowerCase(Locale.ROOT);
    String attrs = openMatcher.group(2) != null ? openMatcher.group(2) : "";
    TagCategory category = TagCategory.OTHER;
    // A font tag gets a category only when exactly one of color and face has a quoted non-empty
    // value; with both or neither it is OTHER, so it closes no earlier color or face tag and
    // closeAllFontTags leaves it open.
    if ("font".equals(name)) {
      boolean hasColor = attrs.matches("(?is).*\\bcolor\\s*=\\s*['\"][^'\"]+['\"].*");
      boolean hasFace = attrs.matches("(?is).*\\bface\\s*=\\s*['\"][^'\"]+['\"].*");
      if (hasColor && !hasFace) {
        category = TagCategory.FONT_COLOR;
      } else if (hasFace && !hasColor) {
        category = TagCategory.FONT_FACE;
      }
    } else if ("sbt-clock-color".equals(name)) {
      category = TagCategory.FONT_COLOR;
    }
    return new ParsedTag(false, false, name, trimmed, category);
  }

  /**
   * Quotes inside a tag are skipped along with the tag and do not toggle quoting. For example,
   * HH|'|'|mm gives positions 2 and 6, while the quoted pipe at 4 is skipped.
   */
  static List<Integer> findPipePositions(String pattern) {
    if (isEmpty(pattern)) {
      return Collections.emptyList();
    }
    ArrayList<Integer> positions = new ArrayList<>();
    boolean insideTag = false;
    boolean insideSingleQuotes = false;
    for (int index = 0; index < pattern.length(); index++) {
      char ch = pattern.charAt(index);
      if (insideTag) {
        if (ch == '>') {
          insideTag = false;
        }
        continue;
      }
      if (ch == '<') {
        insideTag = true;
        continue;
      }
      if (ch == '\'') {
        insideSingleQuotes = !insideSingleQuotes;
        continue;
      }
      if (ch == '|' && !insideSingleQuotes) {
        positions.add(index);
      }
    }
    return positions;
  }

  /**
   * Unlike the pipe search, this also skips text inside braces. Only a lowercase s outside tags,
   * braces and quotes counts, so HH:mm:ss is true while HH:mm 'sec' and {s} are false.
   */
  static boolean containsSecondsPattern(String pattern) {
    if (isEmpty(pattern)) {
      return false;
    }
    boolean insideBraces = false;
    boolean insideTag = false;
    boolean insideSingleQuotes = false;
    for (int index = 0; index < pattern.length(); index++) {
      char ch = pattern.charAt(index);
      if (insideTag) {
        if (ch == '>') {
          insideTag = false;
        }
        continue;
      }
      if (insideBraces) {
        if (ch == '}') {
          insideBraces = false;
        }
        continue;
      }
      if (ch == '<') {
        insideTag = true;
        continue;
      }
      if (ch == '{') {
        insideBraces = true;
        continue;
      }
      if (ch == '\'') {
        insideSingleQuotes = !insideSingleQuotes;
        continue;
      }
      if (!insideSingleQuotes && ch == 's') {
        return true;
      }
    }
    return false;
  }

  private static boolean isEmpty(CharSequence value) {
    return value == null || value.length() == 0;
  }
}
