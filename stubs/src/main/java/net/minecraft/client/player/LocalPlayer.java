// Stand-in for Minecraft's LocalPlayer: the player on the client side; receives synced attachments and chat.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final List<Component> messages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, UUID id, String name, ClientPacketListener connection) {
        super(level, id, name);
        this.connection = connection;
    }

    @Override
    protected GameType gameMode() {
        return gameType;
    }

    /** Set from the server player's game mode when the client state is synced. */
    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Host hook: the chat and system messages shown to this player so far. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }

    /** Closes the open container here and tells the server. */
    @Override
    public void closeContainer() {
        connection.sendContainerClose();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == this && minecraft.gui.screen() != null) {
            minecraft.setScreen(null);
        }
    }
}
