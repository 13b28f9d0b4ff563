/*
 * Holds the mod's config values, all declared on one shared builder whose spec is built last. Java
 * runs static initializers in source order, so every define call registers before SPEC is built. A
 * value defined after SPEC would be missing from the spec.
 */
package de.ixvenia.pathweaver.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ProgressionConfig
{
    /**
     * Minimal jump multiplier that clears a three-block ledge at max level.
     */
    public static final double THREE_BLOCK_CLEARANCE_MULTIPLIER = 0.774286571983804D;

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue CREATIVE_UPGRADES_ARE_FREE = BUILDER
            .comment("If true, creative-mode players do not spend experience points when upgrading.")
            .define("creativeUpgradesAreFree", true);

    public static final ModConfigSpec.BooleanValue REGENERATION_REQUIRES_FOOD = BUILDER
            .comment("If true, Mending Pulse only heals while the player has enough food for natural healing.")
            .define("regenerationRequiresFood", true);

    /**
     * The default and the minimum are the same constant, so the cap starts at its lowest allowed
     * value. It can only be raised, up to 1.0.
     */
    public static final ModConfigSpec.DoubleValue JUMP_MULTIPLIER_CAP = BUILDER
            .comment("Maximum additive jump-strength multiplier. The minimum clears a three-block ledge at max level.")
            .defineInRange(
                    "jumpMultiplierCap",
                    THREE_BLOCK_CLEARANCE_MULTIPLIER,
                    THREE_BLOCK_CLEARANCE_MULTIPLIER,
                    1.0D);

    /**
     * This is the minimum gap in milliseconds, per player, between accepted upgrade requests. It
     * defaults to 100 and may range from 0 to 2000.
     */
    public static final ModConfigSpec.IntValue MINIMUM_UPGRADE_INTERVAL_MS = BUILDER
            .comment("Server-side packet rate limit per player.")
            .defineInRange("minimumUpgradeIntervalMs", 100, 0, 2_000);

    /**
     * Must stay the last builder call, so that every value above is part of the built spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ProgressionConfig()
    {
    }
}
