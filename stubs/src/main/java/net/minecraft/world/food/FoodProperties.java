// Stand-in for Minecraft's FoodProperties component value.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
