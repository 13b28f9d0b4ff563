// Stand-in for the sibling mod b7_survival's LootItemSelection: the stack a container screen currently selects (carried first, else hovered).
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.SelectedItemActionPayload;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class LootItemSelection {
    private LootItemSelection() {}

    /** The carried stack if there is one, else the stack in the hovered slot; null when nothing is selected. */
    public static SelectedItemSelection.Reference current(AbstractContainerScreen<?> screen) {
        ItemStack carried = screen.getMenu().getCarried();
        if (!carried.isEmpty()) {
            return new SelectedItemSelection.Reference(SelectedItemActionPayload.Source.CARRIED, -1, carried);
        }
        Slot hovered = screen.getSlotUnderMouse();
        if (hovered == null || !hovered.hasItem()) return null;
        return new SelectedItemSelection.Reference(SelectedItemActionPayload.Source.MENU_SLOT, hovered.index,
                hovered.getItem());
    }
}
