// Stand-in for Minecraft's Component: chat text (literal or translatable) whose getString resolves en_us keys.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** Plain text: translation keys resolved through the en_us language files on the classpath. */
    String getString();

    List<Component> getSiblings();

    Style getStyle();

    MutableComponent copy();

    default MutableComponent plainCopy() { return copy(); }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        MutableComponent c = new MutableComponent(null, key, args);
        c.fallback = fallback;
        return c;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
