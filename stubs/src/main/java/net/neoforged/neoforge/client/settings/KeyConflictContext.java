// Stand-in for NeoForge's KeyConflictContext: GUI while a screen is shown, IN_GAME otherwise.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override public boolean isActive() { return true; }
    },
    GUI {
        @Override public boolean isActive() { return Minecraft.getInstance().gui.screen() != null; }
    },
    IN_GAME {
        @Override public boolean isActive() { return Minecraft.getInstance().gui.screen() == null; }
    }
}
