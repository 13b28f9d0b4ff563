/*
 * Stateless formulas that turn a skill level into upgrade costs and effect sizes. Most effects
 * clamp the level to zero and to the matching Skill's maxLevel, so levels out of range give the
 * edge values instead of extrapolating. displayValue maps each Skill to its formula and scales
 * fractions to percent, and only jumpMultiplier reads live configuration.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.pathweaver.config.ProgressionConfig;

public final class BalanceCurves {
    private static final double COST_EXPONENT = 1.65d;
    private static final double RANGED_PROGRESS_CAP = 0.75;
    private static final double RANGED_RATE = 0.13;
    private static final double MINING_DAMP = 0.32;
    private static final double MINING_SCALE = Math.log(5.8);
    private static final double MINING_CAP = 0.6;

    private BalanceCurves() {}

    public static int upgradeCost(Skill skill, int currentLevel) {
        // Levels outside 0 to maxLevel - 1 cost 0. Otherwise the cost is base + growth * (level +
        // 1)^1.65, rounded to five; for example base 10 and growth 5 at level 0 give 15.
        if (currentLevel < 0 || currentLevel >= skill.maxLevel()) return 0;
        double raw = skill.tier().base() + skill.tier().growth() * Math.pow(currentLevel + 1.0d, COST_EXPONENT);
        return roundToFive(raw);
    }

    public static int roundToFive(double value) {
        // Rounds half up to the nearest multiple of five and never returns less than 5: 12.4 gives
        // 10, 12.5 gives 15 and 1.0 gives 5.
        return Math.max(5, (int) (Math.round(value / 5.0d) * 5L));
    }

    public static double maxHealthPoints(int level) {
        return Math.min(20.0d, Math.max(0, level));
    }

    public static int regenerationIntervalTicks(int level) {
        // Level 0 or below returns Integer.MAX_VALUE, so the interval never elapses. Each level
        // takes 35 off 600 down to a floor of 200; for example level 4 gives 460, and level 12 and
        // above give 200.
        return level <= 0 ? Integer.MAX_VALUE : Math.max(200, 600 - level * 35);
    }

    public static double meleeMultiplier(int level) {
        return 0.5d * meleeProgress(level);
    }

    public static double meleeFlatBonus(int level) {
        return 7.0d * meleeProgress(level);
    }

    public static double boostedMeleeDamage(double baseDamage, int level) {
        // Negative base damage counts as 0. At full progress a base of 4 becomes 4 * 1.5 + 7 = 13.
        return Math.max(0.0d, baseDamage) * (1.0d + meleeMultiplier(level)) + meleeFlatBonus(level);
    }

    public static double rangedMultiplier(int level) {
        return normalizedEase(level, Skill.FAR_MARK.maxLevel(), RANGED_PROGRESS_CAP, RANGED_RATE);
    }

    public static double miningMultiplier(int level) {
        if (level <= 0) return 0.0d;
        // The level is capped at the skill maximum and the curve grows logarithmically. It would
        // reach exactly MINING_CAP at level 15, where 1 + 0.32 * 15 = 5.8.
        return MINING_CAP * Math.log1p(MINING_DAMP * Math.min(level, Skill.QUARRY_RHYTHM.maxLevel())) / MINING_SCALE;
    }

    public static double movementMultiplier(int level) {
        return normalizedEase(level, Skill.ROADSTEP.maxLevel(), 0.35d, 0.20d);
    }

    public static double swimEfficiency(int level) {
        return normalizedEase(level, Skill.RIVERLUNG.maxLevel(), 0.60d, 0.22d);
    }

    public static double jumpMultiplier(int level) {
        return jumpMultiplier(level, ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble());
    }

    public static double jumpMultiplier(int level, double fullVanillaTripleCap) {
        if (level <= 0) return 0.0d;
        double targetBoost = Math.clamp(Math.max(fullVanillaTripleCap, ProgressionConfig.THREE_BLOCK_CLEARANCE_MULTIPLIER), 0.0d, 1.0d);
        // Normalized to level 10, so level 10 gives the full target, and the min keeps higher
        // levels from exceeding it.
        double normalized = (1.0d - Math.exp(-0.22d * level)) / (1.0d - Math.exp(-0.22d * 10));
        return Math.min(targetBoost, targetBoost * normalized);
    }

    public static double fallDamageReduction(int level) {
        // Reaches the 0.75 cap at level 12. experienceBonus and hungerSupport below reach 0.5 at
        // level 10.
        return Math.min(0.75d, 0.0625d * Math.max(0, level));
    }

    public static double experienceBonus(int level) {
        return Math.min(0.50d, 0.05d * Math.max(0, level));
    }

    public static double hungerSupport(int level) {
        return Math.min(0.50d, 0.05d * Math.max(0, level));
    }

    public static double armorPoints(int level) {
        return 20.0d * Math.min(Math.max(0, level), Skill.STEADFAST.maxLevel()) / Skill.STEADFAST.maxLevel();
    }

    public static double fireDamageReduction(int level) {
        return 0.80d * Math.min(Math.max(0, level), Skill.OBSIDIAN_HIDE.maxLevel()) / Skill.OBSIDIAN_HIDE.maxLevel();
    }

    public static double attackSpeedMultiplier(int level) {
        return normalizedEase(level, Skill.BATTLE_TEMPO.maxLevel(), 1.0d, 0.10d);
    }

    public static double weaponDurabilityPreservation(int level) {
        return 0.60d * Math.min(Math.max(0, level), Skill.TEMPERED_EDGE.maxLevel()) / Skill.TEMPERED_EDGE.maxLevel();
    }

    public static double predictedGroundJumpHeight(double jumpHeightMultiplier) {
        double velocity = 0.42d * (1.0d + Math.max(0.0d, jumpHeightMultiplier));
        double height = 0.0d;
        double peak = 0.0d;
        // Steps the jump tick by tick: height gains the velocity, then the velocity loses 0.08 and
        // keeps 98 percent. It stops once the velocity turns negative or after 100 ticks;
        // multiplier 0 peaks near 1.25.
        for (int tick = 0; tick < 100; tick++) {
            height += velocity;
            peak = Math.max(peak, height);
            velocity = (velocity - 0.08d) * 0.98d;
            if (velocity < 0.0d) break;
        }
        return peak;
    }

    public static double displayValue(Skill skill, int level) {
        // The switch has no default, so adding a Skill constant stops this from compiling until a
        // case is added. MENDING_PULSE gives exactly 0 at level 0 instead of 20 divided by
        // Integer.MAX_VALUE.
        return switch (skill) {
            case HEARTWOOD -> maxHealthPoints(level);
            case MENDING_PULSE -> level <= 0 ? 0.0d : 20.0d / regenerationIntervalTicks(level);
            case IRON_HAND -> meleeMultiplier(level) * 100.0d;
            case FAR_MARK -> rangedMultiplier(level) * 100.0d;
            case QUARRY_RHYTHM -> miningMultiplier(level) * 100.0d;
            case ROADSTEP -> movementMultiplier(level) * 100.0d;
            case RIVERLUNG -> swimEfficiency(level) * 100.0d;
            case HIGHBOUND -> jumpMultiplier(level) * 100.0d;
            case SUREFOOT -> fallDamageReduction(level) * 100.0d;
            case BRIGHT_HARVEST -> experienceBonus(level) * 100.0d;
            case LEAN_FLAME -> hungerSupport(level) * 100.0d;
            case STEADFAST -> armorPoints(level);
            case OBSIDIAN_HIDE -> fireDamageReduction(level) * 100.0d;
            case BATTLE_TEMPO -> attackSpeedMultiplier(level) * 100.0d;
            case TEMPERED_EDGE -> weaponDurabilityPreservation(level) * 100.0d;
        };
    }

    private static double normalizedEase(int level, int maxLevel, double cap, double rate) {
        if (level <= 0) return 0.0d;
        int boundedLevel = Math.min(level, maxLevel);
        // Dividing by the curve's value at maxLevel makes maxLevel land exactly on cap, and higher
        // levels are clamped there.
        double denominator = 1.0d - Math.exp(-rate * maxLevel);
        return cap * (1.0d - Math.exp(-rate * boundedLevel)) / denominator;
    }

    private static double meleeProgress(int level) {
        // Fraction of the IRON_HAND maximum, from 0 to 1, shared by the multiplier and the flat
        // bonus. At full progress they give 0.5 and 7.
        return Math.min(Math.max(0, level), Skill.IRON_HAND.maxLevel())
                / (double) Skill.IRON_HAND.maxLevel();
    }
}
