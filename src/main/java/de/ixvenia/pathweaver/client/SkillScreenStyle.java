/*
 * Layout constants and small pure rules for the skill screen. They decide between rank pips and a
 * number, how many description rows fit, which row state a purchase block maps to, which tone a
 * status string gets, and where description text splits into paragraphs at rank steps.
 */
package de.ixvenia.pathweaver.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class SkillScreenStyle {

  public static final int PIP = 4;

  public static final int PIP_GAP = 2;

  public static final int PAD = 6;

  public static final int MARKER = 10;

  public static final int MIN_NAME = 56;

  public static final int CATEGORY_RANK_MIN_WIDTH = 100;

  private static final Pattern RANK_STEP =
      Pattern.compile(
          "(?<=[.!?])\\s+(?=(?:Ab |From )?(?:Rang|Ränge|Rank|Ranks|rank|ranks) \\d)");

  public static final int DESCRIPTION_TOP = 122;

  public static final int DESCRIPTION_PITCH = 10;

  private SkillScreenStyle() {}

  /**
   * E.g. rank 5 needs 5*4 + 4*2 = 28 pixels; rank 0 or less needs none.
   */
  public static int pipsWidth(int rank) {
    return rank <= 0 ? 0 : rank * PIP + (rank - 1) * PIP_GAP;
  }

  /**
   * Pips win when the width left after both paddings, the marker and the pips is at least
   * MIN_NAME. E.g. width 150 with rank 5 leaves 150 - 12 - 10 - 28 = 100, so PIPS.
   */
  public static Indicator indicator(int width, int maxRank) {
    int freeWidth = width - 2 * PAD - MARKER - pipsWidth(maxRank);
    return freeWidth >= MIN_NAME ? Indicator.PIPS : Indicator.NUMBER;
  }

  /**
   * E.g. height 200 with 5 wanted leaves 22, so 22 / 10 + 1 = 3 rows; 150 goes negative and is
   * raised to 1.
   */
  public static int descriptionRows(int height, int wantedRows) {
    int availableHeight = height - 48 - 8 - DESCRIPTION_TOP;
    return Math.max(1, Math.min(wantedRows, availableHeight / DESCRIPTION_PITCH + 1));
  }

  public static boolean showsCategoryRank(int width) {
    return width >= CATEGORY_RANK_MIN_WIDTH;
  }

  public static RowState rowState(SkillTreeScreenModel.Block block) {
    // There is no default branch, so every new Block constant needs a case here or the switch
    // stops compiling.
    return switch (block) {
      case NONE -> RowState.BUYABLE;
      case MAXIMUM_RANK -> RowState.MAXED;
      case PREREQUISITE_UNMET, CONSUMER_UNAVAILABLE -> RowState.LOCKED;
      case INSUFFICIENT_POINTS -> RowState.OPEN;
    };
  }

  public enum Indicator {
    PIPS,
    NUMBER
  }

  public enum RowState {
    OPEN,
    BUYABLE,
    LOCKED,
    MAXED
  }

  public static Tone noticeTone(String status) {
    // Unlisted statuses fall through to NEUTRAL.
    if (status == null || status.isEmpty()) return Tone.HIDDEN;
    return switch (status) {
      case "none", "maximum_rank" -> Tone.HIDDEN;
      case "committed" -> Tone.GOOD;
      case "waiting", "waiting_sync" -> Tone.NEUTRAL;
      case "insufficient_points", "prerequisite_unmet", "consumer_unavailable", "rejected", "state_changed", "unknown_after_commit", "reopen_required" ->
          Tone.BAD;
      default -> Tone.NEUTRAL;
    };
  }

  public enum Tone {
    GOOD,
    NEUTRAL,
    BAD,
    HIDDEN
  }

  public static List<String> paragraphs(String text) {
    List<String> result = new ArrayList<>();
    if (text == null) return result;
    // Splits only at whitespace after ., ! or ? that comes before a rank phrase, keeping both.
    // E.g. "Faster. Rank 2 adds more." gives "Faster." and "Rank 2 adds more."
    for (String part : RANK_STEP.split(text.strip())) {
      String trimmed = part.strip();
      if (!trimmed.isEmpty()) result.add(trimmed);
    }
    return result;
  }
}
