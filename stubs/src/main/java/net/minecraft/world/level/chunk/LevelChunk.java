// Stand-in for Minecraft's LevelChunk: a loaded 16x16 column (all chunks count as loaded here).
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final int x;
    private final int z;

    public LevelChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
