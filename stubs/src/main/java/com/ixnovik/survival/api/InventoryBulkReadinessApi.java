// Stand-in for the sibling mod b7_survival's InventoryBulkReadinessApi: whether a container screen is ready for bulk and selection actions.
package com.ixnovik.survival.api;

import java.util.function.Predicate;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryBulkReadinessApi {
    private static volatile Predicate<AbstractContainerScreen<?>> readiness = screen -> true;

    private InventoryBulkReadinessApi() {}

    public static boolean isReady(AbstractContainerScreen<?> screen) {
        return screen != null && readiness.test(screen);
    }
}
