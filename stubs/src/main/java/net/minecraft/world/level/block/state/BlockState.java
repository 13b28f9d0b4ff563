// Stand-in for Minecraft's BlockState: a block placed in the world (no properties here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;
    private final boolean solid;

    public BlockState(Block block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    /** True for a full solid cube that stops movement. */
    public boolean isSolid() {
        return solid;
    }
}
