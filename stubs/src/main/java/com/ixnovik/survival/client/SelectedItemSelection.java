// Stand-in for the sibling mod b7_survival's SelectedItemSelection: a reference to the stack selected in a container screen.
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.SelectedItemActionPayload;

import net.minecraft.world.item.ItemStack;

public final class SelectedItemSelection {
    private SelectedItemSelection() {}

    /** @param menuSlot the menu slot index, -1 for the carried stack */
    public record Reference(SelectedItemActionPayload.Source source, int menuSlot, ItemStack stack) {}
}
