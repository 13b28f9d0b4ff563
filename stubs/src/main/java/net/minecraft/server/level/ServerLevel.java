// Stand-in for Minecraft's ServerLevel: a level owned by the server that ticks its entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) {
            players.add((ServerPlayer) player);
        }
        return players;
    }

    /** One game tick: time advances, then every entity ticks. */
    public void tick() {
        gameTime++;
        // Day time advances every tick here, while the real level advances it only while the
        // daylight cycle game rule is on.
        dayTime++;
        for (Entity entity : entities()) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
    }
}
