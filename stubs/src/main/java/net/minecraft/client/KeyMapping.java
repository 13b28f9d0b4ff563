// Stand-in for Minecraft's KeyMapping: a named key binding with queued clicks; the host presses keys.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    public record Category(Identifier id) {
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
    }

    private final String name;
    private final IKeyConflictContext conflictContext;
    /**
     * Final, so the binding cannot change, unlike the game's KeyMapping, which has setKey.
     */
    private final InputConstants.Key key;
    private final Category category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode,
            Category category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    /** One physical press and release of the key, queued for consumeClick on every active binding on it. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.isActiveAndMatches(pressed)) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public void setDown(boolean down) { this.down = down; }
    public boolean isDown() { return down; }
    public InputConstants.Key getKey() { return key; }

    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        // No key modifier is checked and an unknown key is not ruled out, unlike NeoForge's
        // version of this method.
        return conflictContext.isActive() && key.equals(pressed);
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable((key.getType() == InputConstants.Type.MOUSE ? "key.mouse." : "key.keyboard.")
                + key.getValue());
    }
}
