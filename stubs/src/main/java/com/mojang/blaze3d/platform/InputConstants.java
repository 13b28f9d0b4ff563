// Stand-in for Mojang's InputConstants: key types and keys as b7_skills reads them.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    /** Keyboard key codes (GLFW's). */
    public static final int KEY_A = 65;
    public static final int KEY_P = 80;
    public static final int KEY_W = 87;

    private InputConstants() {}

    public enum Type {
        KEYBOARD, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    public static Key getKey(KeyEvent event) {
        return new Key(Type.KEYBOARD, event.key());
    }
}
