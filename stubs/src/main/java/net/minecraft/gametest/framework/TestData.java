// Stand-in for Minecraft's TestData: a game test's environment, structure, tick limit and attempt rules.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
        boolean required, Rotation rotation, boolean manualOnly, int maxAttempts, int requiredSuccesses,
        boolean skyAccess, int padding) {
}
