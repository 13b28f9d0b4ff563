// Stand-in for Minecraft's PlayerList: the online players by UUID, and their data storage.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public PlayerDataStorage getPlayerIo() {
        return playerIo;
    }

    /** Host use: puts the player object in the list (join or respawn). */
    public void put(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    /** Host use: takes the player object out of the list if it is the listed one. */
    public void remove(ServerPlayer player) {
        players.remove(player.getUUID(), player);
    }
}
