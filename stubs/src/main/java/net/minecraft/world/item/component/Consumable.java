// Stand-in for Minecraft's Consumable component value.
package net.minecraft.world.item.component;

public record Consumable(float consumeSeconds) {
}
