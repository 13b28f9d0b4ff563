// Stand-in for Minecraft's GameType (game modes).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
