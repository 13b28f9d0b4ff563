/*
 * The progression menu: a container without slots that only gives the screen a container id.
 * The screen reads the synced character attachment, and tree purchases name this id, so the menu
 * itself holds no data. It is opened by PathweaverNetwork.openFor and built on the client by the
 * registered menu type.
 */
package de.ixvenia.pathweaver.menu;

import de.ixvenia.pathweaver.registry.ModMenus;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class ProgressionMenu extends AbstractContainerMenu {
    public ProgressionMenu(int containerId, Inventory inventory) {
        super(ModMenus.PROGRESSION.get(), containerId);
    }

    /** There are no slots, so nothing can be moved. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * The menu is not tied to an item or block: the key path opens it too, so it stays valid
     * for as long as the player is alive.
     */
    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }
}
