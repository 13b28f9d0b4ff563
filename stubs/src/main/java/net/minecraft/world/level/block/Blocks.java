// Stand-in for Minecraft's Blocks: the blocks the project names.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false);
    public static final Block STONE = new Block("stone", true);

    private Blocks() {
    }
}
