/*
 * Holds the fixed level, XP and vital-stat curves as static pure functions over a precomputed
 * table of level start XP. Lifetime XP is clamped to 0..MAX_LIFETIME_XP and levels to 1..300
 * before every lookup, so no caller can index past the table. award, progress and levelForXp all
 * derive their results from that table; the health helpers convert DTC points to entity points at
 * 5 to 1.
 */
package de.ixvenia.pathweaver.progression;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class LevelProgressionRules {
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 300;
    public static final int XP_GROWTH_CAP_LEVEL = 60;
    public static final long FIRST_ADVANCE_XP = 10_500L;
    public static final long CAPPED_ADVANCE_XP = 186_791L;
    public static final int BASE_HEALTH_POINTS = 100;
    public static final int BASE_STAMINA_POINTS = 100;
    public static final int MAX_VITAL_BONUS = 100;
    public static final int DTC_POINTS_PER_MINECRAFT_POINT = 5;

    /**
     * Index n holds the total XP at which level n starts; index 0 and index 1 are both 0, so level
     * 1 starts at zero XP.
     */
    private static final long[] LEVEL_START_XP = buildLevelThresholds();

    /**
     * Reaching this total puts a character at level 300, and award never lets lifetime XP go past
     * it.
     */
    public static final long MAX_LIFETIME_XP = LEVEL_START_XP[MAX_LEVEL];

    private LevelProgressionRules() {
    }

    public static int clampLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
    }

    public static long normalizeLifetimeXp(long xp) {
        return Math.max(0L, Math.min(MAX_LIFETIME_XP, xp));
    }

    public static long xpAtLevel(int level) {
        return LEVEL_START_XP[clampLevel(level)];
    }

    public static long xpForNextLevel(int level) {
        int current = clampLevel(level);
        // Cost of the step from this level to the next; at the top level there is no next step, so
        // it is 0.
        return current == MAX_LEVEL ? 0L : LEVEL_START_XP[current + 1] - LEVEL_START_XP[current];
    }

    public static int levelForXp(long xp) {
        long lifetimeXp = normalizeLifetimeXp(xp);
        int low = MIN_LEVEL;
        int high = MAX_LEVEL;
        while (low < high) {
            // Rounding the probe up keeps the loop moving when low and high differ by one, and the
            // search ends on the highest level whose start XP is at most the given XP; for example
            // 15000 XP sits between 10500 and 21525, giving level 2.
            int probe = low + ((high - low + 1) / 2);
            if (LEVEL_START_XP[probe] <= lifetimeXp) {
                low = probe;
            } else {
                high = probe - 1;
            }
        }
        return low;
    }

    public static int totalLevelPoints(long xp) {
        // Level 1 yields no points, so a level 5 character has 4 in total.
        return levelForXp(xp) - 1;
    }

    public static Award award(long currentXp, long requestedXp) {
        long current = normalizeLifetimeXp(currentXp);
        // Nonpositive requests accept nothing, and the rest is capped to the headroom left before
        // MAX_LIFETIME_XP, so a character at the cap gains 0 and levelsGained is 0.
        long accepted = requestedXp <= 0L ? 0L : Math.min(requestedXp, MAX_LIFETIME_XP - current);
        long updated = current + accepted;
        return new Award(updated, accepted, levelForXp(updated) - levelForXp(current));
    }

    public static Progress progress(long xp) {
        long lifetimeXp = normalizeLifetimeXp(xp);
        int level = levelForXp(lifetimeXp);
        if (level == MAX_LEVEL) {
            return new Progress(lifetimeXp, level, 0L, 0L, 0L);
        }
        long xpInLevel = lifetimeXp - LEVEL_START_XP[level];
        long required = xpForNextLevel(level);
        return new Progress(lifetimeXp, level, xpInLevel, required, required - xpInLevel);
    }

    public static int vitalBonus(int level) {
        int current = clampLevel(level);
        // Level 1 gets no bonus and higher levels add one point per level up to 100, so level 2
        // gives 2, level 100 and above give 100.
        return current == MIN_LEVEL ? 0 : Math.min(current, MAX_VITAL_BONUS);
    }

    public static int maxHealthDtc(int level) {
        return BASE_HEALTH_POINTS + vitalBonus(level);
    }

    public static int maxStamina(int level) {
        return BASE_STAMINA_POINTS + vitalBonus(level);
    }

    public static double maxHealthMinecraft(int level) {
        return dtcToMinecraftEntityPoints(maxHealthDtc(level));
    }

    public static double healthBonusMinecraft(int level) {
        return dtcToMinecraftEntityPoints(maxHealthDtc(level) - BASE_HEALTH_POINTS);
    }

    public static double dtcToMinecraftEntityPoints(double dtcPoints) {
        requireFiniteNonnegative(dtcPoints);
        return dtcPoints / DTC_POINTS_PER_MINECRAFT_POINT;
    }

    public static double minecraftToDtcEntityPoints(double minecraftEntityPoints) {
        requireFiniteNonnegative(minecraftEntityPoints);
        double dtcPoints = minecraftEntityPoints * DTC_POINTS_PER_MINECRAFT_POINT;
        // A finite input can still overflow to infinity once multiplied by 5, so the product is
        // checked again.
        if (!Double.isFinite(dtcPoints)) {
            throw new IllegalArgumentException("Entity points exceed the DTC display range");
        }
        return dtcPoints;
    }

    private static void requireFiniteNonnegative(double value) {
        if (!Double.isFinite(value) || value < 0.0D) {
            throw new IllegalArgumentException("Entity points must be finite and nonnegative");
        }
    }

    private static long[] buildLevelThresholds() {
        long[] thresholds = new long[MAX_LEVEL + 1];
        BigDecimal increment = new BigDecimal("10000");
        BigDecimal multiplier = new BigDecimal("1.05");
        // Each step cost grows by 5% up to level 60 and then stays flat; the first cost is
        // floor(10000 * 1.05) = 10500 and the next floor(11025) = 11025, giving starts of 10500
        // and 21525. Costs are floored to whole XP and summed with addExact, so an overflow throws
        // during class setup.
        for (int level = MIN_LEVEL; level < MAX_LEVEL; level++) {
            if (level <= XP_GROWTH_CAP_LEVEL) {
                increment = increment.multiply(multiplier);
            }
            long cost = increment.setScale(0, RoundingMode.FLOOR).longValueExact();
            thresholds[level + 1] = Math.addExact(thresholds[level], cost);
        }
        return thresholds;
    }

    public record Award(long lifetimeXp, long acceptedXp, int levelsGained) {
        public int skillPointsEarned() {
            // One skill point per gained level, matching totalLevelPoints.
            return levelsGained;
        }
    }

    public record Progress(
            long lifetimeXp,
            int level,
            long xpInLevel,
            long xpForNextLevel,
            long xpRemaining
    ) {
        public boolean atMaximumLevel() {
            return level == MAX_LEVEL;
        }

        public double fraction() {
            // Reported as full at the top level, where xpForNextLevel is 0 and the division is
            // skipped.
            return atMaximumLevel() ? 1.0D : (double) xpInLevel / (double) xpForNextLevel;
        }
    }
}
