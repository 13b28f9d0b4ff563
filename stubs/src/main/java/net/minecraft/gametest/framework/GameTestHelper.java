// Stand-in for Minecraft's GameTestHelper: what a game test uses to act in its level and report the outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

public class GameTestHelper {
    private static int mockPlayers;

    private final MinecraftServer server;
    private final BlockPos origin;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Entity> spawned = new ArrayList<>();
    private final List<ServerPlayer> mocks = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private String failure;

    private record Scheduled(long at, Runnable task) {
    }

    /** Host use: a helper whose test area starts at origin. */
    public GameTestHelper(MinecraftServer server, BlockPos origin) {
        this.server = server;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return server.overworld();
    }

    public BlockPos absolutePos(BlockPos relative) {
        return new BlockPos(origin.getX() + relative.getX(), origin.getY() + relative.getY(), origin.getZ() + relative.getZ());
    }

    public void setBlock(int x, int y, int z, Block block) {
        getLevel().setBlockAndUpdate(absolutePos(new BlockPos(x, y, z)), block.defaultBlockState());
    }

    /** A connected-looking creative player in the player list, at the test origin. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        // Unlike Minecraft, which names every mock player test-mock-player and leaves it where
        // joining the player list puts it, this stub numbers the names and moves the player above
        // the test origin.
        ServerPlayer player = server.join("test-mock-" + ++mockPlayers, UUID.randomUUID());
        player.setGameMode(GameType.CREATIVE);
        player.setPos(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D);
        mocks.add(player);
        return player;
    }

    public <E extends Entity> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        E entity = type.create(getLevel(), EntitySpawnReason.STRUCTURE);
        BlockPos pos = absolutePos(relative);
        entity.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
        }
        getLevel().addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    public void hurt(LivingEntity entity, DamageSource source, float amount) {
        entity.hurtServer(getLevel(), source, amount);
    }

    // ----- outcome -----

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void succeed() {
        succeeded = true;
    }

    // ----- scheduling -----

    public void runAfterDelay(long delay, Runnable task) {
        scheduled.add(new Scheduled(tick + delay, task));
    }

    public void runAtTickTime(long at, Runnable task) {
        scheduled.add(new Scheduled(at, task));
    }

    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    // ----- host use by the test runner -----

    /** Runs this tick's callbacks: every-tick ones first, then the scheduled ones that are due. */
    public void runTick(long testTick) {
        tick = testTick;
        try {
            for (Runnable task : List.copyOf(eachTick)) {
                task.run();
            }
            for (Scheduled due : List.copyOf(scheduled)) {
                if (due.at() <= tick && !succeeded && failure == null) {
                    scheduled.remove(due);
                    due.task().run();
                }
            }
        } catch (GameTestAssertException e) {
            failure = e.getMessage();
        }
    }

    public void failWith(String message) {
        if (failure == null) {
            failure = message;
        }
    }

    public boolean succeeded() {
        return succeeded && failure == null;
    }

    public String failure() {
        return failure;
    }

    /** Takes mock players and spawned entities out of the world. */
    public void cleanUp() {
        for (ServerPlayer player : mocks) {
            server.removePlayer(player);
        }
        for (Entity entity : spawned) {
            entity.discard();
        }
    }
}
