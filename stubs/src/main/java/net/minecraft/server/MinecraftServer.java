// Stand-in for Minecraft's MinecraftServer: one world folder, an overworld, a player list, joins, ticks, death and respawn.
package net.minecraft.server;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerDataStorage;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import standin.host.Network;

public class MinecraftServer {
    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final PlayerList playerList;
    private final RecipeManager recipeManager = new RecipeManager();
    private final WorldData worldData = () -> null;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        Bootstrap.bootStrap();
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.nether = new ServerLevel(this, Level.NETHER);
        this.playerList = new PlayerList(this, new PlayerDataStorage(worldDir.resolve("playerdata")));
    }

    // ----- lifecycle -----

    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void stop() {
        if (!running) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) {
            leave(player);
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // ----- players -----

    /** Creates the player, loads its saved data when present, lists it and posts PlayerLoggedInEvent. */
    public ServerPlayer join(String name, UUID id) {
        return join(name, id, player -> {
        });
    }

    /** As join(name, id), with a step (such as connecting the client) after the connection exists and before the login event. */
    public ServerPlayer join(String name, UUID id, java.util.function.Consumer<ServerPlayer> beforeLogin) {
        ServerPlayer player = new ServerPlayer(this, overworld, id, name);
        player.setPos(0.5D, 64.0D, 0.5D);
        playerList.getPlayerIo().load(player);
        player.connection = new ServerGamePacketListenerImpl(this, player);
        overworld.addFreshEntity(player);
        playerList.put(player);
        beforeLogin.accept(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        player.syncAllAttachments();
        return player;
    }

    /** Posts PlayerLoggedOutEvent, saves the player and removes it. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayerIo().save(player);
        removePlayer(player);
    }

    /** Host use: takes a player out without saving (test players). */
    public void removePlayer(ServerPlayer player) {
        player.disconnect();
        playerList.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        Network.clientDetached(player.connection);
    }

    /** Kills the player as damage would: hurt with no limit; a cancelled death leaves it alive. */
    public void killPlayer(ServerPlayer player, DamageSource source) {
        player.hurtServer(player.level(), source, Float.MAX_VALUE);
    }

    /**
     * Respawns a dead player: a new player object takes the connection, copies what survives
     * (Clone event), replaces the old one in the list and the level, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        // Respawn always puts the new player in the overworld at this fixed point. The real server
        // uses the player's respawn point or the world spawn, and can pick another dimension.
        ServerPlayer fresh = new ServerPlayer(this, overworld, dead.getUUID(), dead.getScoreboardName());
        fresh.setPos(0.5D, 64.0D, 0.5D);
        fresh.connection = dead.connection;
        fresh.restoreFrom(dead, false);
        playerList.remove(dead);
        dead.remove(Entity.RemovalReason.DISCARDED);
        if (fresh.connection != null) {
            fresh.connection.player = fresh;
        }
        overworld.addFreshEntity(fresh);
        playerList.put(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        fresh.syncAllAttachments();
        return fresh;
    }

    // ----- ticking -----

    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        nether.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (Network.hasClient()) {
            tickClient();
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    private static Method clientTick;

    private static void tickClient() {
        try {
            if (clientTick == null) {
                clientTick = Class.forName("standin.host.Client").getMethod("tick");
            }
            clientTick.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // No client part on the classpath.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Client tick failed", e.getCause());
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    // ----- world -----

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        if (dimension == Level.OVERWORLD) {
            return overworld;
        }
        // Only two levels exist here, so the End key gives null, while the real server returns its
        // End level.
        return dimension == Level.NETHER ? nether : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public boolean isSingleplayerOwner(NameAndId profile) {
        // This is always false in this stub. The real server returns true when the profile is the
        // integrated server's singleplayer owner.
        return false;
    }
}
