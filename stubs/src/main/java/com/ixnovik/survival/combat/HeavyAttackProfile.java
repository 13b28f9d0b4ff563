// Stand-in for the sibling mod b7_survival's HeavyAttackProfile: how a weapon's heavy attack swings.
package com.ixnovik.survival.combat;

/**
 * @param overridesNativeAirUse true when the heavy attack replaces the item's own use into the air
 *     (thrust weapons)
 */
public record HeavyAttackProfile(Style style, int windupTicks, int recoveryTicks, boolean overridesNativeAirUse) {
    public enum Style { BALANCED, FIST, BLADE, IMPACT }

    public HeavyAttackProfile {
        if (style == null) throw new IllegalArgumentException("style");
        windupTicks = Math.max(1, windupTicks);
        recoveryTicks = Math.max(1, recoveryTicks);
    }
}
