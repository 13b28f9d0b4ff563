// Stand-in for the sibling mod b7_survival's server side of selected-item actions: checks each request against the open menu and records the accepted ones.
package com.ixnovik.survival.inventory;

import com.ixnovik.survival.network.SelectedItemActionPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class SelectedItemActionService {
    /** An accepted request and the server-side stack it addressed. */
    public record Accepted(UUID player, SelectedItemActionPayload request, ItemStack stack) {}

    private static final List<Accepted> ACCEPTED = new ArrayList<>();

    private SelectedItemActionService() {}

    /** Which actions a stack offers: USE any stack, EQUIP any stack too (the stand-in has no equipment rules). */
    public static boolean supports(ItemStack stack, SelectedItemActionPayload.Action action) {
        return stack != null && !stack.isEmpty() && action != null;
    }

    /**
     * Accepted only for the player's open menu, with the same item still at the addressed place;
     * USE only in an approved loot menu or the player's own inventory, EQUIP only in the latter.
     */
    public static void handle(SelectedItemActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != payload.containerId()
                || !supports(payload.stack(), payload.action())) return;
        boolean own = menu == player.inventoryMenu;
        if (payload.action() == SelectedItemActionPayload.Action.EQUIP ? !own
                : !own && !SelectedItemUseMenus.isApprovedLootMenu(menu)) return;
        ItemStack actual;
        if (payload.source() == SelectedItemActionPayload.Source.CARRIED) {
            actual = menu.getCarried();
        } else if (payload.menuSlot() >= 0 && payload.menuSlot() < menu.slots.size()) {
            actual = menu.getSlot(payload.menuSlot()).getItem();
        } else {
            return;
        }
        if (actual.isEmpty() || !ItemStack.isSameItem(actual, payload.stack())) return;
        ACCEPTED.add(new Accepted(player.getUUID(), payload, actual.copy()));
    }

    /** Accepted requests, oldest first. */
    public static List<Accepted> accepted() {
        return Collections.unmodifiableList(ACCEPTED);
    }

    public static void clear() {
        ACCEPTED.clear();
    }
}
