/*
 * Holds the Quiet Presence numbers. Ranks 0 to 5 add 10 percent sneak bonus each, and at light 9
 * or below each rank cuts visibility by 13 percent. A rank or light value out of range throws.
 */
package de.ixvenia.pathweaver.progression;

/** Bounds the Quiet Presence bonus and visual-detection reduction. */
final class QuietPresenceRules {
    private QuietPresenceRules() {}

    static double sneakBonus(int rank) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("quiet presence rank");
        }
        return 0.10 * rank;
    }

    static double visibilityFactor(int rank, int localRawLight) {
        if (rank < 0 || rank > 5) {
            throw new IllegalArgumentException("quiet presence rank");
        }
        if (localRawLight < 0 || localRawLight > 15) {
            throw new IllegalArgumentException("local light");
        }
        return localRawLight <= 9 ? 1.0 - (0.13 * rank) : 1.0;
    }
}
