// Stand-in for the sibling mod b7_survival's DtcCharacterScreen: the character (inventory) screen that acts on its selected stack.
package com.ixnovik.survival.client;

import com.ixnovik.survival.inventory.SelectedItemActionService;
import com.ixnovik.survival.network.SelectedItemActionPayload;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public class DtcCharacterScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public DtcCharacterScreen(AbstractContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public static boolean supports(ItemStack stack, SelectedItemActionPayload.Action action) {
        return SelectedItemActionService.supports(stack, action);
    }

    /** Sends the action for the selected stack; false (nothing sent) without a supported selection. */
    public boolean requestSelectedAction(SelectedItemActionPayload.Action action) {
        SelectedItemSelection.Reference selected = LootItemSelection.current(this);
        if (selected == null || !supports(selected.stack(), action)) return false;
        ClientPacketDistributor.sendToServer(selected.source() == SelectedItemActionPayload.Source.CARRIED
                ? SelectedItemActionPayload.carried(menu.containerId, action, selected.stack())
                : SelectedItemActionPayload.menuSlot(menu.containerId, selected.menuSlot(), action, selected.stack()));
        return true;
    }
}
