/*
 * Fixed catalogue of skills, each with a lowercase string id, a SkillTier and a maximum level,
 * plus the translation keys built from that id.
 */
package de.ixvenia.pathweaver.progression;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** Skill identifiers with their tier and maximum level. */
public enum Skill {
  HEARTWOOD("heartwood", SkillTier.I, 20),
  MENDING_PULSE("mending_pulse", SkillTier.II, 12),
  IRON_HAND("iron_hand", SkillTier.II, 15),
  FAR_MARK("far_mark", SkillTier.II, 15),
  QUARRY_RHYTHM("quarry_rhythm", SkillTier.I, 15),
  ROADSTEP("roadstep", SkillTier.I, 12),
  RIVERLUNG("riverlung", SkillTier.I, 10),
  HIGHBOUND("highbound", SkillTier.III, 10),
  SUREFOOT("surefoot", SkillTier.II, 12),
  BRIGHT_HARVEST("bright_harvest", SkillTier.III, 10),
  LEAN_FLAME("lean_flame", SkillTier.II, 10),
  STEADFAST("steadfast", SkillTier.III, 12),
  OBSIDIAN_HIDE("obsidian_hide", SkillTier.IV, 25),
  BATTLE_TEMPO("battle_tempo", SkillTier.III, 20),
  TEMPERED_EDGE("tempered_edge", SkillTier.III, 20);

  private final String id;
  private final SkillTier tier;
  private final int maxLevel;

  Skill(String id, SkillTier tier, int maxLevel) {
    this.id = id;
    this.tier = tier;
    this.maxLevel = maxLevel;
  }

  public String id() {
    return id;
  }

  public SkillTier tier() {
    return tier;
  }

  public int maxLevel() {
    return maxLevel;
  }

  /**
   * Keys come straight from the id, so IRON_HAND gives skill.b7_skills.iron_hand and, through
   * descriptionKey, skill.b7_skills.iron_hand.description.
   */
  public String nameKey() {
    return "skill.b7_skills." + id;
  }

  public String descriptionKey() {
    return nameKey() + ".description";
  }

  /**
   * Lookup is case-insensitive because the input is lowered with Locale.ROOT, so "Iron_Hand" finds
   * IRON_HAND. Null or an unknown id gives empty, and the ids are distinct, so at most one skill
   * matches.
   */
  public static Optional<Skill> byId(String id) {
    if (id == null) return Optional.empty();
    String normalized = id.toLowerCase(Locale.ROOT);
    return Arrays.stream(values()).filter(skill -> skill.id.equals(normalized)).findFirst();
  }
}
