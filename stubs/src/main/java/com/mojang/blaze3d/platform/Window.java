// Stand-in for Mojang's Window: a fixed-size window with a GUI scale; nothing is shown.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private int guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = calculateScale(0, false);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int guiScale) { this.guiScale = Math.max(1, guiScale); }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    /** Largest scale keeping at least 320x240 GUI pixels; a chosen scale (non-zero) caps it. */
    public int calculateScale(int chosen, boolean enforceUnicode) {
        int scale = 1;
        while ((chosen == 0 || scale < chosen) && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (enforceUnicode && scale % 2 != 0) {
            scale = Math.max(1, scale - 1);
        }
        return scale;
    }
}
