/*
 * Base XP for killed zombie variants by entity id, plus two eligibility checks for the attacking
 * player.
 */
package de.ixvenia.pathweaver.progression.kill;

/** Balance table for directly confirmed attacker kills. */
public final class CharacterKillXpPolicy {
  private CharacterKillXpPolicy() {}

  public static int baseExperience(String entityId) {
    if (entityId == null) return 0;
    return switch (entityId) {
      case "minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:zombie_villager", "undeadnights:horde_zombie" -> 500;
      case "undeadnights:elite_zombie" -> 900;
      case "undeadnights:demolition_zombie" -> 1075;
      default -> 0;
    };
  }

  public static boolean eligiblePlayer(boolean confirmedAttacker, boolean restricted, boolean excluded) {
    return confirmedAttacker && !restricted && !excluded;
  }

  /** A restricted attacker still qualifies when the victim is listed in the balance table. */
  public static boolean eligiblePlayer(boolean confirmedAttacker, boolean restricted,
      boolean excluded, String entityId) {
    // Unlike the three-argument form, restriction is waived whenever baseExperience gives more
    // than 0. A restricted attacker of "undeadnights:elite_zombie" qualifies, but one killing a
    // null or unlisted id does not.
    return confirmedAttacker && !excluded
        && (!restricted || baseExperience(entityId) > 0);
  }
}
