// Stand-in for the sibling mod b7_survival's InventoryBulkControls: the text-input guard for inventory key actions.
package com.ixnovik.survival.client;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class InventoryBulkControls {
    private InventoryBulkControls() {}

    /** True while the screen's focused element is a text field that has focus (typing must not trigger actions). */
    public static boolean hasFocusedTextInput(AbstractContainerScreen<?> screen) {
        return screen.getFocused() instanceof EditBox box && box.isFocused();
    }
}
