// Stand-in for Minecraft's Font: a fixed 6-pixel advance per character, so widths are predictable.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Longest prefix whose width does not exceed the given width. */
    public String plainSubstrByWidth(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
