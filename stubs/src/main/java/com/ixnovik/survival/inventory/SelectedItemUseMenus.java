// Stand-in for the sibling mod b7_survival's SelectedItemUseMenus: the loot container menus in which USE on a selected stack is allowed.
package com.ixnovik.survival.inventory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;

public final class SelectedItemUseMenus {
    private static final Set<Class<? extends AbstractContainerMenu>> APPROVED =
            new CopyOnWriteArraySet<>(Set.of(ChestMenu.class));

    private SelectedItemUseMenus() {}

    public static boolean isApprovedLootMenu(AbstractContainerMenu menu) {
        if (menu == null) return false;
        for (Class<? extends AbstractContainerMenu> approved : APPROVED) {
            if (approved.isInstance(menu)) return true;
        }
        return false;
    }
}
