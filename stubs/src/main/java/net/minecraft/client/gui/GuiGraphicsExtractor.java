// Stand-in for Minecraft's GuiGraphicsExtractor: nothing is rendered; text, textures and tooltip are recorded.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GuiGraphicsExtractor {
    /** One recorded text draw, at screen coordinates. */
    public record DrawnText(String text, int x, int y, int color) {}

    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Identifier> textures = new ArrayList<>();
    private int offsetX;
    private int offsetY;
    private int fills;
    private String tooltip;

    /** Host hook: moves the origin of later draws (container screens draw labels panel-relative). */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /**
     * Font and shadow flag are ignored; only the text, its offset position and its colour are
     * kept.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x + offsetX, y + offsetY, color));
    }

    /**
     * Only counted, with coordinates and colour ignored, where the game's class draws the
     * rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public void outline(int x, int y, int width, int height, int color) {
        fills++;
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = text.getString();
    }

    public List<DrawnText> drawnTexts() { return List.copyOf(texts); }
    public List<String> texts() { return texts.stream().map(DrawnText::text).toList(); }
}
