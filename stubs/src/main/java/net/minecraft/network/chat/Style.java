// Stand-in for Minecraft's Style: the formatting applied to a component (colour and flags only).
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (format.isColor()) return new Style(format.getColor(), formats);
        EnumSet<ChatFormatting> copy = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        copy.add(format);
        return new Style(color, copy);
    }

    public Style applyFormats(ChatFormatting... list) {
        Style s = this;
        for (ChatFormatting f : list) s = s.applyFormat(f);
        return s;
    }

    @Override public boolean equals(Object o) { return o instanceof Style s && java.util.Objects.equals(color, s.color) && formats.equals(s.formats); }
    @Override public int hashCode() { return java.util.Objects.hash(color, formats); }
    @Override public String toString() { return "Style{color=" + color + ", formats=" + formats + "}"; }
}
