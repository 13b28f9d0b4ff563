/*
 * Computes a character's vitals from the owner's ledger level and two perk ranks. evaluate maps
 * each perk rank to a flat bonus, where ranks up to 3 give nothing, and packs level and bonuses
 * into Vitals. The Vitals constructor accepts only levels 1 to 300 and the bonus values that
 * mapping can produce. Vitals then takes base values from LevelProgressionRules and adds each
 * bonus with overflow-checked addition.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.pathweaver.progression.LevelProgressionRules;

import java.util.Objects;

/** Derives character vitals from the ledger level and perk ranks. */
public final class CharacterTreeVitalsPolicy {
    private static final String HEALTH_PERK = "b7_skills:hardy_reserve";
    private static final String STAMINA_PERK = "b7_skills:endurance_pace";

    private CharacterTreeVitalsPolicy() {}

    public static Vitals evaluate(CharacterTreeOwnerData owner) {
        Objects.requireNonNull(owner, "owner");
        SkillTreeRanks ranks = owner.investment().ranks();
        // Rank 4 adds 50 and rank 5 adds 100; any rank outside 0 to 5 throws instead of counting
        // as zero, so a rank beyond this table is never silently ignored.
        int healthPerkBonusDtc = switch (ranks.rank(HEALTH_PERK)) {
            case 0, 1, 2, 3 -> 0;
            case 4 -> 50;
            case 5 -> 100;
            default -> throw new IllegalArgumentException("Unsupported health perk rank");
        };
        // Same shape for stamina at half the values: 25 at rank 4, 50 at rank 5.
        int staminaPerkBonus = switch (ranks.rank(STAMINA_PERK)) {
            case 0, 1, 2, 3 -> 0;
            case 4 -> 25;
            case 5 -> 50;
            default -> throw new IllegalArgumentException("Unsupported stamina perk rank");
        };
        return new Vitals(owner.ledger().level(), healthPerkBonusDtc, staminaPerkBonus);
    }

    public record Vitals(int characterLevel, int healthPerkBonusDtc, int staminaPerkBonus) {
        public Vitals {
            if (characterLevel < LevelProgressionRules.MIN_LEVEL || characterLevel > LevelProgressionRules.MAX_LEVEL) {
                throw new IllegalArgumentException("Unsupported character level");
            }
            if (healthPerkBonusDtc != 0 && healthPerkBonusDtc != 50 && healthPerkBonusDtc != 100) {
                throw new IllegalArgumentException("Unsupported health perk bonus");
            }
            if (staminaPerkBonus != 0 && staminaPerkBonus != 25 && staminaPerkBonus != 50) {
                throw new IllegalArgumentException("Unsupported stamina perk bonus");
            }
        }
        public int baseHealthDtc() { return LevelProgressionRules.maxHealthDtc(characterLevel); }
        public int baseStamina() { return LevelProgressionRules.maxStamina(characterLevel); }
        /**
         * With a base of 400 at the character's level and rank 5, the result is 500; Math.addExact
         * throws rather than wrapping on overflow.
         */
        public int maxHealthDtc() { return Math.addExact(baseHealthDtc(), healthPerkBonusDtc); }
        /**
         * Converts the total including the perk bonus, not the base alone.
         */
        public double maxHealthMinecraft() {
            return LevelProgressionRules.dtcToMinecraftEntityPoints(maxHealthDtc());
        }
        public int maxStamina() { return Math.addExact(baseStamina(), staminaPerkBonus); }
    }
}
