/*
 * Draws the skill screen's custom buttons, a primary action button and a skill list row, each
 * painting its own contents in extractContents instead of the default button look. Both shorten
 * their labels through fit so the text ends in an ellipsis when it is wider than the space given.
 * A Row draws whatever the last show call gave it; before any call it draws an empty name at rank
 * 0 in the OPEN state. Row places its parts from right to left (rank indicator, then lock), and
 * the name gets the width that is left.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.dtccore.client.ui.DtcUiKit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class SkillScreenWidgets {
    static final int ROW = 0xFF1A1917; static final int PIP_EMPTY = 0xFF34322E;
    private SkillScreenWidgets() {}

    /**
     * Returns the text unchanged when it fits; otherwise it keeps the longest prefix that fits in
     * width minus the ellipsis width and appends the ellipsis. That budget never drops below 1.
     */
    static String fit(Font font, String text, int width) {
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(1, width - font.width("…"))) + "…";
    }

    static final class Primary extends Button {
        Primary(Button.Builder builder) { super(builder); }
        @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font; Component message = getMessage();
            // Keeps 8 pixels of the button width free of text.
            String text = fit(font, message.getString(), Math.max(1, getWidth() - 8));
            // An inactive button always uses the DISABLED kind and never shows hover, wherever the
            // mouse is.
            DtcUiKit.button(graphics, font, getX(), getY(), getWidth(), getHeight(), Component.empty().append(text),
                    active ? DtcUiKit.ButtonKind.PRIMARY : DtcUiKit.ButtonKind.DISABLED, active && isHoveredOrFocused());
        }
    }

    static final class Row extends Button {
        private Component name = Component.empty(); private int rank, maxRank;
        private SkillScreenStyle.RowState state = SkillScreenStyle.RowState.OPEN; private boolean selected; private boolean indicator = true;
        Row(Button.Builder builder) { super(builder); }
        void show(Component name, int rank, int maxRank, SkillScreenStyle.RowState state, boolean selected, boolean indicator) {
            // Negative ranks are clamped to 0, and a null name or state becomes empty or OPEN, so
            // drawing never sees null.
            this.name = name == null ? Component.empty() : name; this.rank = Math.max(0, rank); this.maxRank = Math.max(0, maxRank);
            this.state = state == null ? SkillScreenStyle.RowState.OPEN : state; this.selected = selected; this.indicator = indicator;
        }
        @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font; int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            // A row with zero or negative size draws nothing.
            if (w <= 0 || h <= 0) return;
            // Background precedence is selected first, then hover (only when active), then the
            // plain ROW fill.
            if (selected) DtcUiKit.selected(graphics, x, y, w, h);
            else if (active && isHovered()) DtcUiKit.hover(graphics, x, y, w, h);
            else graphics.fill(x, y, x + w, y + h, ROW);
            // The focus outline is drawn only on rows that are not selected.
            if (!selected && isFocused()) graphics.outline(x, y, w, h, 0xFF6C675C);
            // textY centres an 8-pixel-high line. right is the running right edge, moved left as
            // each right-aligned part is placed.
            int textY = y + (h - 8) / 2; int right = x + w - SkillScreenStyle.PAD;
            // The indicator appears only when enabled and maxRank is above 0.
            // SkillScreenStyle.indicator chooses pips or a "rank/max" text from the row width and
            // maxRank.
            if (indicator && maxRank > 0) if (SkillScreenStyle.indicator(w, maxRank) == SkillScreenStyle.Indicator.PIPS) {
                int pipsX = right - SkillScreenStyle.pipsWidth(maxRank), pipY = y + (h - 4) / 2;
                // Pips are 4 pixels wide on a 6-pixel stride, and the first rank pips are filled.
                // For example, rank 2 of 5 fills pips 0 and 1 and leaves 2 to 4 as PIP_EMPTY.
                for (int index = 0; index < maxRank; index++) graphics.fill(pipsX + index * 6, pipY, pipsX + index * 6 + 4, pipY + 4, index < rank ? 0xFFD4CAB6 : PIP_EMPTY);
                right = pipsX - 4;
            } else { String text = rank + "/" + maxRank; right -= font.width(text); graphics.text(font, text, right, textY, selected ? 0xFFD4CAB6 : 0xFFA49E93, false); right -= 3; }
            // A locked row draws its lock left of the indicator and reserves 10 pixels. A buyable
            // row instead gets a 2-pixel bar at its left edge, which takes no width from the name.
            if (state == SkillScreenStyle.RowState.LOCKED) { DtcUiKit.lock(graphics, right - 3, y + h / 2); right -= SkillScreenStyle.MARKER; }
            else if (state == SkillScreenStyle.RowState.BUYABLE) graphics.fill(x + 2, y + 3, x + 4, y + h - 3, 0xFF8DA870);
            // The name gets the space between the 6-pixel left inset and right, never less than 1.
            int left = x + SkillScreenStyle.PAD, available = Math.max(1, right - left);
            // The name is dimmed only for unselected locked rows at rank 0.
            boolean dim = state == SkillScreenStyle.RowState.LOCKED && rank == 0, label = selected || !dim;
            graphics.text(font, fit(font, name.getString(), available), left, textY, label ? 0xFFE8E2D6 : 0xFF716C64, false);
        }
    }
}
