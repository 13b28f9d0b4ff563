// Host seam (no Minecraft counterpart): what the in-process client receives from the server.
package standin.host;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import java.util.List;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

public interface ClientReceiver {
    boolean hasChannel(Identifier id);

    void receivePayload(CustomPacketPayload decoded);

    <T> void receiveAttachment(AttachmentType<T> type, T decodedValue);

    void openMenu(MenuType<?> type, int containerId, Component title);

    void closeMenu();

    /** The open menu's slot contents (copies) and the carried stack, sent on open and whenever they change. */
    default void setContainerContents(int containerId, List<ItemStack> items, ItemStack carried) {
    }
}
