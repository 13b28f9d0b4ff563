// Stand-in for Minecraft's ServerChunkCache: every chunk of the plain world counts as loaded.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), key -> new LevelChunk(x, z));
    }
}
