// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; an in-process client may be attached.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import standin.host.ClientReceiver;
import standin.host.Network;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;
    private ClientReceiver client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Seam: connects the in-process client; the player's synced attachments are sent at once. */
    public void attachClient(ClientReceiver client) {
        this.client = client;
        Network.clientAttached(this);
        player.syncAllAttachments();
    }

    /** The attached client, or null when no client is connected. */
    public ClientReceiver client() {
        return client;
    }

    public void sendOpenScreen(MenuType<?> type, int containerId, Component title) {
        if (client != null) {
            client.openMenu(type, containerId, title);
        }
    }

    /** Sends the menu's slot contents and carried stack as copies. */
    public void sendContainerContents(AbstractContainerMenu menu) {
        if (client != null) {
            List<ItemStack> items = new ArrayList<>();
            for (Slot slot : menu.slots) {
                items.add(slot.getItem().copy());
            }
            client.setContainerContents(menu.containerId, items, menu.getCarried().copy());
        }
    }

    public void sendCloseScreen() {
        if (client != null) {
            client.closeMenu();
        }
    }
}
