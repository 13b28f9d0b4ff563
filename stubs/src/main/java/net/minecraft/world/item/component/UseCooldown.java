// Stand-in for Minecraft's UseCooldown component value.
package net.minecraft.world.item.component;

public record UseCooldown(float seconds) {
}
