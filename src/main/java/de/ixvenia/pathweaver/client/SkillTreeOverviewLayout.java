/*
 * Computes the overview panel's geometry from the screen size. The panel is capped at 600 by 360
 * with 12 pixels of margin in total on each axis, and it is split left to right into a category
 * column, a skill list and a detail panel.
 */
package de.ixvenia.pathweaver.client;

/** Geometry of the skill tree overview screen. */
public record SkillTreeOverviewLayout(int width, int height, int categoryWidth, int skillX, int skillWidth,
        int detailX, int detailWidth, int rows, boolean usable) {
    public static SkillTreeOverviewLayout fit(int screenWidth, int screenHeight) {
        int width = Math.max(1, Math.min(600, screenWidth - 12));
        int height = Math.max(1, Math.min(360, screenHeight - 12));
        boolean usable = width >= 288 && height >= 208;
        // At width 600 this gives a category width of 120, skillX 134, rightWidth 446, skillWidth
        // 178, detailX 318 and a detail width of 274.
        int categoryWidth = Math.max(72, Math.min(124, width / 5));
        int skillX = categoryWidth + 14;
        int rightWidth = width - skillX - 20;
        int skillWidth = Math.max(72, rightWidth * 2 / 5);
        int detailX = skillX + skillWidth + 6;
        // An unusable layout has zero rows. At height 360 the list fits (360-108)/24 = 10 rows.
        int rows = usable ? Math.max(1, (height - 108) / 24) : 0;
        return new SkillTreeOverviewLayout(width, height, categoryWidth, skillX, skillWidth,
                detailX, Math.max(1, width - detailX - 8), rows, usable);
    }

    /**
     * Clamps (height-102)/7 into 14..22. At height 360, 258/7 = 36 becomes 22.
     */
    public int categoryHeight() { return Math.min(22, Math.max(14, (height - 102) / 7)); }
    /**
     * Uses ceiling division, so 23 rows at 10 per page make 3 pages. An empty list or an unusable
     * layout still reports one page.
     */
    public int pages(int rowCount) { return usable && rowCount > 0 ? (rowCount + rows - 1) / rows : 1; }
    /**
     * Clamps the requested page into 0..pages-1.
     */
    public int page(int requested, int rowCount) { return Math.max(0, Math.min(pages(rowCount) - 1, requested)); }
    public int descriptionLines() { return Math.max(1, (height - 164) / 10); }
}
