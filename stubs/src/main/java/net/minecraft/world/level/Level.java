// Stand-in for Minecraft's Level: entities, placed blocks, game time and light; plain (no world generation).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;
    private int rawBrightness = 15;

    protected Level(boolean clientSide) {
        this(OVERWORLD, clientSide);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        // Always null here, even for a server-side level, while the game's server levels return
        // their server.
        return null;
    }

    public RegistryAccess registryAccess() {
        // An empty registry view, while the game's levels hand back the loaded registries.
        return RegistryAccess.EMPTY;
    }

    public FeatureFlagSet enabledFeatures() {
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public long getGameTime() {
        return gameTime;
    }

    // ----- entities -----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Host use: called when an entity is removed (or leaves this level). */
    public void entityRemoved(Entity entity) {
        if (entitiesById.get(entity.getId()) == entity) {
            entitiesById.remove(entity.getId());
        }
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID id) {
        return entitiesByUuid.get(id);
    }

    /** Host use: a snapshot of the entities in this level. */
    public List<Entity> entities() {
        return new ArrayList<>(entitiesById.values());
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    // ----- blocks and light -----

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Ignores flags, sends no block updates or neighbour notifications, and always reports
        // success, unlike the game, which can return false.
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        // The same light level for every position, unlike the game, which works it out from sky
        // and block light.
        return rawBrightness;
    }

    /** Host use: sets the light level every position reports. */
    public void setRawBrightness(int light) {
        this.rawBrightness = Math.clamp(light, 0, 15);
    }

    /**
     * Host use: how far a box may move along one axis (0 = x, 1 = y, 2 = z) before it touches a
     * solid block.
     */
    public double clipAxis(AABB box, int axis, double delta) {
        if (delta == 0.0D) {
            return delta;
        }
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (!entry.getValue().isSolid()) {
                continue;
            }
            BlockPos p = entry.getKey();
            double[] bMin = {p.getX(), p.getY(), p.getZ()};
            double[] eMin = {box.minX(), box.minY(), box.minZ()};
            double[] eMax = {box.maxX(), box.maxY(), box.maxZ()};
            boolean overlapOthers = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && !(eMin[other] < bMin[other] + 1.0D && eMax[other] > bMin[other])) {
                    overlapOthers = false;
                }
            }
            if (!overlapOthers) {
                continue;
            }
            if (delta > 0.0D && eMax[axis] <= bMin[axis] + 1.0E-7D) {
                delta = Math.min(delta, bMin[axis] - eMax[axis]);
            } else if (delta < 0.0D && eMin[axis] >= bMin[axis] + 1.0D - 1.0E-7D) {
                delta = Math.max(delta, bMin[axis] + 1.0D - eMin[axis]);
            }
        }
        return delta;
    }
}
