// Stand-in for Minecraft's Component: chat text (literal or translatable) whose getString resolves en_us keys.
package net.minecraft.network.chat;


public interface Component {
    /** Plain text: translation keys resolved through the en_us language files on the classpath. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
