// Stand-in for Minecraft's FoodData: food level and saturation of a player.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        // Clamps here, as setSaturation below does; the game's setters store the value as given.
        this.foodLevel = Math.clamp(foodLevel, 0, 20);
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = Math.clamp(saturation, 0.0F, (float) foodLevel);
    }

    public boolean hasEnoughFood() {
        return foodLevel > 6;
    }
}
