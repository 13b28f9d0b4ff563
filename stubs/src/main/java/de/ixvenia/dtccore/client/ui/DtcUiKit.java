// Stand-in for the sibling mod b7_core's DtcUiKit: shared flat UI drawing helpers.
package de.ixvenia.dtccore.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class DtcUiKit {
    private DtcUiKit() {
    }

    public enum ButtonKind { PRIMARY, DISABLED }

    public static void button(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
            Component label, ButtonKind kind, boolean hovered) {
        int background = kind == ButtonKind.DISABLED ? 0xFF3A3834 : hovered ? 0xFF6B5D45 : 0xFF54493A;
        int border = kind == ButtonKind.DISABLED ? 0xFF4A4740 : hovered ? 0xFFD4CAB6 : 0xFF8C7E66;
        int color = kind == ButtonKind.DISABLED ? 0xFF7A756C : 0xFFE8E2D6;
        graphics.fill(x, y, x + width, y + height, background);
        graphics.outline(x, y, width, height, border);
        String text = label.getString();
        graphics.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, color, false);
    }

    public static void selected(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF4E4536);
        graphics.outline(x, y, width, height, 0xFFD4CAB6);
    }

    public static void hover(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF3C372F);
    }

    /** A 5x6 padlock whose body is centred on centerY. */
    public static void lock(GuiGraphicsExtractor graphics, int x, int centerY) {
        graphics.outline(x - 2, centerY - 4, 5, 3, 0xFFA49E93);
        graphics.fill(x - 3, centerY - 1, x + 3, centerY + 3, 0xFFA49E93);
    }
}
