// Stand-in for Minecraft's FeatureFlagSet: the enabled experimental features (always the default set here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet DEFAULT = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
