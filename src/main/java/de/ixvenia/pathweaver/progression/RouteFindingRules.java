/*
 * Pure rank arithmetic used by RouteFindingEffects. Both entry points accept only ranks 0 to 5 and
 * throw IllegalArgumentException for any other rank.
 */
package de.ixvenia.pathweaver.progression;

/** Arithmetic for the Jump Technique ranks. */
final class RouteFindingRules {
  private RouteFindingRules() {}

  /** Bonus applied to jump strength as a multiple of its base value. */
  static double jumpStrengthBonus(int rank) {
    requireRank(rank);
    // After requireRank, the default case only covers rank 0, which gives no bonus, the same as
    // rank 1.
    return switch (rank) {
      case 1 -> 0.0D;
      case 2, 3 -> 0.39D;
      case 4, 5 -> 0.75D;
      default -> 0.0D;
    };
  }

  /** Rank V removes fall damage; lower ranks shorten the fall distance by their rank. */
  static Landing landing(double fallDistance, float damageMultiplier, int rank) {
    requireRank(rank);
    if (!Double.isFinite(fallDistance) || fallDistance < 0.0D
        || !Float.isFinite(damageMultiplier) || damageMultiplier < 0.0F) {
      throw new IllegalArgumentException("fall distance/multiplier");
    }
    // Example: rank 3 with distance 10.0 and multiplier 0.5 gives 7.0 and 0.5, while distance 2.0
    // clamps to 0.0. Rank 5 keeps the distance and sets the multiplier to 0.
    return rank == 5
        ? new Landing(fallDistance, 0.0F)
        : new Landing(Math.max(0.0D, fallDistance - rank), damageMultiplier);
  }

  record Landing(double distance, float damageMultiplier) {}

  private static void requireRank(int rank) {
    if (rank < 0 || rank > 5) {
      throw new IllegalArgumentException("jump technique rank");
    }
  }
}
