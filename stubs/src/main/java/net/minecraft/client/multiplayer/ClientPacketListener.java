// Stand-in for Minecraft's ClientPacketListener: the client end of the in-process connection to a server player.
package net.minecraft.client.multiplayer;

import com.mojang.logging.LogUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import standin.host.Client;
import standin.host.ClientReceiver;
import standin.host.Network;

public class ClientPacketListener implements ClientReceiver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Minecraft minecraft;
    private final ServerGamePacketListenerImpl serverConnection;
    private final Set<Identifier> missingChannels = new HashSet<>();
    private ServerPlayer mirrored;
    private boolean open = true;

    public ClientPacketListener(Minecraft minecraft, ServerGamePacketListenerImpl serverConnection) {
        this.minecraft = minecraft;
        this.serverConnection = serverConnection;
    }

    public boolean isAcceptingMessages() {
        return open;
    }

    /** Host hook: the connection ends; nothing more is sent or received. */
    public void close() {
        open = false;
    }

    /** Host hook: the channel is not negotiated on this connection (an older or different client or server). */
    public void withoutChannel(Identifier id) {
        missingChannels.add(id);
    }

    public void send(CustomPacketPayload payload) {
        if (!open) {
            throw new IllegalStateException("Connection closed");
        }
        if (missingChannels.contains(payload.type().id())) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the server");
        }
        Network.toServer(serverConnection.player, payload);
    }

    /** Tells the server that the client closed its open container. */
    public void sendContainerClose() {
        if (open) {
            serverConnection.player.closeContainer();
        }
    }

    /**
     * The local player for what arrives now. When the server moved the connection to a new player object
     * (respawn), a fresh LocalPlayer replaces the old one, as the game's respawn packet does.
     */
    private LocalPlayer localPlayer() {
        LocalPlayer player = minecraft.player;
        if (!open || player == null || player.connection != this) {
            return null;
        }
        ServerPlayer current = serverConnection.player;
        if (mirrored != null && current != mirrored) {
            player.remove(Entity.RemovalReason.DISCARDED);
            player = new LocalPlayer(minecraft.level, current.getUUID(), current.getScoreboardName(), this);
            player.setId(current.getId());
            minecraft.level.addFreshEntity(player);
            minecraft.player = player;
        }
        mirrored = current;
        return player;
    }

    /**
     * Brings the local player's copy of the server-owned state up to date (what the game's experience,
     * abilities, game-mode and inventory packets carry).
     */
    public void syncPlayerState() {
        LocalPlayer player = localPlayer();
        if (player == null) {
            return;
        }
        ServerPlayer source = serverConnection.player;
        player.experienceLevel = source.experienceLevel;
        player.totalExperience = source.totalExperience;
        player.experienceProgress = source.experienceProgress;
        player.getAbilities().instabuild = source.getAbilities().instabuild;
        player.getAbilities().mayfly = source.getAbilities().mayfly;
        player.getAbilities().flying = source.getAbilities().flying;
        player.getAbilities().invulnerable = source.getAbilities().invulnerable;
        player.setGameType(source.gameMode.getGameModeForPlayer());
        Inventory from = source.getInventory();
        Inventory to = player.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            to.setItem(slot, from.getItem(slot).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
    }

    @Override
    public boolean hasChannel(Identifier id) {
        return open && !missingChannels.contains(id);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receivePayload(CustomPacketPayload decoded) {
        LocalPlayer player = localPlayer();
        if (player == null) {
            return;
        }
        IPayloadHandler handler = RegisterClientPayloadHandlersEvent.handler(decoded.type().id());
        if (handler == null) {
            LOGGER.warn("No client handler for payload {}, dropped", decoded.type().id());
            return;
        }
        handler.handle(decoded, new Client.PayloadContext(this, player));
    }

    @Override
    public <T> void receiveAttachment(AttachmentType<T> type, T decodedValue) {
        LocalPlayer player = localPlayer();
        if (player == null) {
            return;
        }
        if (decodedValue == null) {
            player.removeData(type);
        } else {
            player.setData(type, decodedValue);
        }
    }

    /** Builds the client menu through the type's factory and shows the screen registered for it. */
    @Override
    public void openMenu(MenuType<?> type, int containerId, Component title) {
        LocalPlayer player = localPlayer();
        if (player == null) {
            return;
        }
        syncPlayerState();
        AbstractContainerMenu menu = type.create(containerId, player.getInventory());
        player.containerMenu = menu;
        Screen screen = MenuScreens.create(type, menu, player.getInventory(), title);
        if (screen == null) {
            LOGGER.warn("No screen registered for menu type {}", type);
            return;
        }
        minecraft.setScreen(screen);
    }

    /** The server's slot contents and carried stack go into the client's copy of that open menu. */
    @Override
    public void setContainerContents(int containerId, List<ItemStack> items, ItemStack carried) {
        LocalPlayer player = localPlayer();
        if (player == null || player.containerMenu.containerId != containerId) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        for (int i = 0; i < items.size() && i < menu.slots.size(); i++) {
            menu.getSlot(i).set(items.get(i));
        }
        menu.setCarried(carried);
    }

    @Override
    public void closeMenu() {
        LocalPlayer player = localPlayer();
        if (player != null) {
            player.clientSideCloseContainer();
        }
    }
}
