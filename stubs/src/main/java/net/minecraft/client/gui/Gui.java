// Stand-in for Minecraft's Gui: holds the screen currently shown.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Host hook used by Minecraft.setScreen. */
    public void setScreenField(Screen screen) {
        this.screen = screen;
    }
}
