// Stand-in for Minecraft's FeatureFlags.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.DEFAULT;
    /**
     * Both constants are the same set in this stub, while in Minecraft VANILLA_SET also holds the
     * experimental flags.
     */
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.DEFAULT;

    private FeatureFlags() {
    }
}
