// Stand-in for the sibling mod b7_survival's InventoryBulkReadinessApi: whether a container screen is ready for bulk and selection actions.
package com.ixnovik.survival.api;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryBulkReadinessApi {
    private static volatile Predicate<AbstractContainerScreen<?>> readiness = screen -> true;

    private InventoryBulkReadinessApi() {}

    /** Replaces the readiness check (a plain setter for the stand-in game and tests); every screen is ready by default. */
    public static void setReadiness(Predicate<AbstractContainerScreen<?>> check) {
        readiness = Objects.requireNonNull(check);
    }

    public static boolean isReady(AbstractContainerScreen<?> screen) {
        return screen != null && readiness.test(screen);
    }
}
