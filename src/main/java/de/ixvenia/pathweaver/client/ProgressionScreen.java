/*
 * Shows a player's character progression in one of three modes read from their synced data: a
 * skill tree, the legacy skill book, or a notice that nothing is available. init reads the view,
 * sizes the panel, builds only that mode's widgets and fills them through refreshButtons.
 * containerTick reads the view again on every tick and lays the screen out anew when the mode
 * changes. The click handlers, refreshTree, extractTreeLabels and buy all share the category, page
 * and selected fields. purchasedNode and purchaseState tie a sent tree purchase to the result that
 * onTreePurchaseResult hands back.
 */
package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.PurchaseTreePayload;
import de.ixvenia.pathweaver.network.UndoUpgradePayload;
import de.ixvenia.pathweaver.network.UpgradeSkillPayload;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterTreeView;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.progression.tree.SkillTreeCatalog;
import de.ixvenia.pathweaver.progression.tree.SkillTreeNode;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Shows what SkillTreeScreenModel.read gives for the player's synced character progression: the
 * skill tree (categories, a paged node list and the selected node's detail with a buy button), every
 * legacy Skill as a card in two columns, or a notice when neither is available. The buttons only
 * send purchase, upgrade or undo requests.
 */
public final class ProgressionScreen extends AbstractContainerScreen<ProgressionMenu> {
    /**
     * Used both as the blitted region and as the texture's own size, so the book texture maps 1:1
     * onto the panel; also the image size in legacy and notice modes.
     */
    private static final int PANEL_WIDTH = 480;
    private static final int PANEL_HEIGHT = 288;
    /**
     * Cards repeat every 220 px across and 28 px down, so a 196 px width leaves a 24 px gap
     * between columns and a 26 px height leaves 2 px between rows.
     */
    private static final int CARD_WIDTH = 196;
    private static final int CARD_HEIGHT = 26;
    private static final Identifier BACKGROUND =
        PathweaverProgression.id("textures/gui/progression_book.png");
    private static final Identifier ICONS = PathweaverProgression.id("textures/gui/skill_icons.png");
    /**
     * 192 / 24 gives 8 icons per sheet row and 48 / 24 gives 2 rows, which matches the index % 8
     * and index / 8 lookup in extractBackground.
     */
    private static final int ICON_SHEET_WIDTH = 192;
    private static final int ICON_SHEET_HEIGHT = 48;
    /**
     * Indexed by skill.tier().ordinal(), so the first colour belongs to ordinal 0; it fills the 3
     * px strip on each card's left edge.
     */
    private static final int[] TIER_COLORS = {0xFF66895E, 0xFF438B9A, 0xFF765A9C, 0xFFC08A2E};
    /**
     * Filled only by initLegacy and cleared on every init, so in tree mode it stays empty.
     */
    private final Map<Skill, Button> upgradeButtons = new EnumMap<>(Skill.class);
    /**
     * Stays null until the legacy layout has been built, which is why refreshButtons checks it
     * before use.
     */
    private Button undoButton;
    /**
     * One per screen instance; it watches every view read by containerTick and is closed in
     * removed.
     */
    private final SkillTreePurchaseUiState purchaseState = new SkillTreePurchaseUiState();
    /**
     * The last view read; containerTick replaces it unless the mode has changed, in which case
     * init reads it again.
     */
    private SkillTreeScreenModel.View view;
    private SkillTreeOverviewLayout layout;
    /**
     * One row per CATEGORIES entry, added in the same order, so a list index equals its category
     * index.
     */
    private final List<SkillScreenWidgets.Row> categoryRows = new ArrayList<>();
    private final List<SkillScreenWidgets.Row> skillRows = new ArrayList<>();
    private Button previousPage;
    private Button nextPage;
    private Button buyButton;
    /** The open category, page and the selected node's index in the category. */
    private int category;
    /**
     * Zero-based; refreshTree passes it through layout.page before drawing, which is what the <
     * and > buttons rely on.
     */
    private int page;
    private int selected;
    /** The node of the last purchase begun here; its detail shows the purchase state's message. */
    private String purchasedNode;

    /**
     * These title coordinates are used only by the legacy book; the tree and the notice draw the
     * title at fixed positions.
     */
    public ProgressionScreen(ProgressionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PANEL_WIDTH, PANEL_HEIGHT);
        this.titleLabelX = 50;
        this.titleLabelY = 21;
    }

    @Override
    protected void init() {
        // Runs before readView, layout fitting and super.init, so everything below reads width and
        // height only after this call.
        B7Skala.anwenden(this);
        view = readView();
        // The tree panel takes its size from the overview layout; the legacy book keeps its own.
        layout = SkillTreeOverviewLayout.fit(width, height);
        // imageWidth and imageHeight must be set before super.init, which centres leftPos and
        // topPos on them; for example a 640 px wide window with the 480 px book gives leftPos 80.
        imageWidth = view.mode() == SkillTreeScreenModel.Mode.TREE ? layout.width() : PANEL_WIDTH;
        imageHeight = view.mode() == SkillTreeScreenModel.Mode.TREE ? layout.height() : PANEL_HEIGHT;
        super.init();
        // init runs again on resize and after setScreenAndShow(this), so the screen's own widget
        // lists are emptied before new widgets are added.
        upgradeButtons.clear();
        categoryRows.clear();
        skillRows.clear();
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            initTree();
        } else if (view.mode() == SkillTreeScreenModel.Mode.LEGACY) {
            initLegacy();
        }
        // Sets labels and active flags right away, so the first frame already reflects the data.
        refreshButtons();
    }

    private void initTree() {
        // Adds a 2 px gap; with a category height of 18, rows start at topPos + 30, + 50, + 70 and
        // so on.
        int categoryPitch = layout.categoryHeight() + 2;
        for (int index = 0; index < SkillTreeScreenModel.CATEGORIES.size(); index++) {
            // A copy for the lambda, because the loop variable changes.
            int chosen = index;
            categoryRows.add(addRenderableWidget(new SkillScreenWidgets.Row(Button.builder(Component.empty(), ignored -> {
                // Page and selection go back to 0, so selected always points into the newly chosen
                // category.
                category = chosen;
                page = 0;
                selected = 0;
                refreshButtons();
            }).bounds(leftPos + 6, topPos + 30 + index * categoryPitch, layout.categoryWidth(),
                layout.categoryHeight()))));
        }
        // One row widget per visible list line; refreshTree shows the current page's nodes in them.
        for (int index = 0; index < layout.rows(); index++) {
            int line = index;
            skillRows.add(addRenderableWidget(new SkillScreenWidgets.Row(Button.builder(Component.empty(), ignored -> {
                selected = page * layout.rows() + line;
                refreshButtons();
            }).bounds(leftPos + layout.skillX(), topPos + 30 + index * 24, layout.skillWidth(), 22))));
        }
        // Sits 4 px below the last list row, which starts at 30 and steps by 24 px.
        int pageY = topPos + 34 + layout.rows() * 24;
        previousPage = addRenderableWidget(Button.builder(Component.literal("<"), ignored -> {
            // The button is inactive on page 0, and refreshTree runs page through layout.page
            // before it is used.
            page--;
            refreshButtons();
        }).bounds(leftPos + layout.skillX(), pageY, 20, 20).build());
        nextPage = addRenderableWidget(Button.builder(Component.literal(">"), ignored -> {
            page++;
            refreshButtons();
        }).bounds(leftPos + layout.skillX() + layout.skillWidth() - 20, pageY, 20, 20).build());
        // The buy button spans the detail column inside its padding and sits 40 px above the
        // panel's bottom edge.
        buyButton = addRenderableWidget(new SkillScreenWidgets.Primary(Button.builder(Component.empty(), ignored -> buy())
            .bounds(leftPos + layout.detailX() + SkillScreenStyle.PAD, topPos + layout.height() - 40,
                layout.detailWidth() - 2 * SkillScreenStyle.PAD, 20)));
    }

    private void initLegacy() {
        // A click only opens the confirmation dialog; the undo request is sent from there.
        undoButton = addRenderableWidget(Button.builder(Component.translatable("button.dtc_survivor_skills.undo"), ignored -> {
            requestUndoConfirmation();
        }).bounds(leftPos + 277, topPos + 16, 24, 20)
            .tooltip(Tooltip.create(Component.translatable("button.dtc_survivor_skills.undo.tooltip")))
            .build());
        Skill[] skills = Skill.values();
        for (int index = 0; index < skills.length; index++) {
            Skill skill = skills[index];
            // Two cards per row; index 5, for example, gives column 1 and row 2, so the card sits
            // at leftPos + 252, topPos + 99.
            int column = index % 2;
            int row = index / 2;
            int cardX = leftPos + 32 + column * 220;
            int cardY = topPos + 43 + row * 28;
            // The request names the rank and ledger revision shown, so the server refuses a stale click.
            Button button = Button.builder(Component.translatable("button.dtc_survivor_skills.upgrade"), ignored ->
                view.legacy().ifPresent(owner -> ClientPacketDistributor.sendToServer(
                    new UpgradeSkillPayload(skill.id(), owner.skills().level(skill), owner.ledger().revision()))))
                .bounds(cardX + 173, cardY + 3, 19, 20)
                .build();
            // The button covers x 173 to 192 of the 196 px card, which is why the hover area in
            // extractLabels stops 25 px short of the card's right edge.
            upgradeButtons.put(skill, addRenderableWidget(button));
        }
    }

    @Override
    protected void containerTick() {
        // The synced storage is re-read every tick, so buttons follow synced data, and every tree
        // view reaches the purchase state. A changed mode lays the screen out again.
        SkillTreeScreenModel.View next = readView();
        purchaseState.observe(next.tree());
        if (next.mode() != view.mode()) {
            // Rebuilding the screen calls init, which reads the view again, so view is left
            // unchanged here.
            minecraft.setScreenAndShow(this);
            return;
        }
        view = next;
        refreshButtons();
    }

    @Override
    public void removed() {
        // A closed screen takes no more purchase results, and the GUI scale returns to the options.
        purchaseState.close();
        B7Skala.zurueck();
        super.removed();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        // The tree and the notice draw on a plain panel; only the legacy cards use the book.
        if (view.mode() != SkillTreeScreenModel.Mode.LEGACY) {
            // In tree mode imageWidth and imageHeight come from the layout, so this fill matches
            // the fitted panel.
            graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0201E1B);
            return;
        }
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            BACKGROUND,
            leftPos,
            topPos,
            0,
            0,
            PANEL_WIDTH,
            PANEL_HEIGHT,
            PANEL_WIDTH,
            PANEL_HEIGHT
        );

        Skill[] skills = Skill.values();
        for (int index = 0; index < skills.length; index++) {
            Skill skill = skills[index];
            int column = index % 2;
            int row = index / 2;
            int x = leftPos + 32 + column * 220;
            int y = topPos + 43 + row * 28;
            // The tier colour picks the strip colour; the card body and outline use fixed colours.
            int tierColor = TIER_COLORS[skill.tier().ordinal()];
            graphics.fill(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0x76F5E2B8);
            graphics.fill(x, y, x + 3, y + CARD_HEIGHT, tierColor);
            graphics.outline(x, y, CARD_WIDTH, CARD_HEIGHT, 0xA06B4D31);
            // The icon comes from the skill's position in Skill.values(); index 9 gives u 24 and v
            // 24, the second icon of the second sheet row.
            int iconU = (index % 8) * 24;
            int iconV = (index / 8) * 24;
            graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                ICONS,
                x + 4,
                y + 1,
                iconU,
                iconV,
                24,
                24,
                ICON_SHEET_WIDTH,
                ICON_SHEET_HEIGHT
            );
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            // A TREE view always carries a tree here, because refreshButtons and init only take
            // this path in that mode.
            extractTreeLabels(graphics, view.tree().orElseThrow());
            return;
        }
        // Without legacy data there is nothing to show but the notice.
        CharacterOwnerData owner = view.legacy().orElse(null);
        if (owner == null) {
            // The notice uses fixed offsets, because titleLabelX and titleLabelY match the book
            // artwork.
            graphics.text(font, title, 8, 8, 0xFFE8E2D6, false);
            graphics.text(font, Component.translatable("skill_tree.b7_skills.unavailable"), 8, 30, 0xFFA49E93, false);
            return;
        }

        ProgressionData data = owner.skills();
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF3A291D, false);
        // The available level points sit on the title line, 310 px into the panel.
        graphics.text(
            font,
            Component.translatable("skill_tree.b7_skills.points", owner.ledger().availableLevelPoints()),
            310,
            titleLabelY,
            0xFF7E551B,
            false
        );

        Skill[] skills = Skill.values();
        for (int index = 0; index < skills.length; index++) {
            Skill skill = skills[index];
            int column = index % 2;
            int row = index / 2;
            int localX = 32 + column * 220;
            int localY = 43 + row * 28;
            int level = data.level(skill);
            graphics.text(
                font,
                Component.translatable(skill.nameKey()),
                localX + 32,
                localY + 3,
                0xFF34261C,
                false
            );

            // The server charges one level point per rank.
            Component status = level >= skill.maxLevel()
                ? Component.translatable("menu.dtc_survivor_skills.maximum")
                : Component.translatable(
                    "menu.dtc_survivor_skills.level_cost",
                    level,
                    skill.maxLevel(),
                    1
                );
            // The status line sits 11 px below the skill name, inside the same 26 px card.
            graphics.text(font, status, localX + 32, localY + 14, 0xFF765A42, false);

            int globalX = leftPos + localX;
            int globalY = topPos + localY;
            // Hover area covers the card except the upgrade button
            if (mouseX >= globalX && mouseX < globalX + CARD_WIDTH - 25 &&
                mouseY >= globalY && mouseY < globalY + CARD_HEIGHT) {
                // The description's argument is formatEffect at the skill's current level, so the
                // tooltip shows the effect the player already has.
                graphics.setTooltipForNextFrame(
                    font,
                    Component.translatable(skill.descriptionKey(), formatEffect(skill, level)),
                    mouseX,
                    mouseY
                );
            }
        }
    }

    /** Header, the selected node's detail, its notice and description, and the page number. */
    private void extractTreeLabels(GuiGraphicsExtractor graphics, CharacterTreeView tree) {
        graphics.text(font, title, 8, 10, 0xFFE8E2D6, false);
        graphics.text(font, Component.translatable("skill_tree.b7_skills.level", tree.ledger().level(),
            tree.ledger().availableLevelPoints()), layout.skillX(), 10, 0xFFD4CAB6, false);
        List<SkillTreeNode> nodes = SkillTreeScreenModel.category(category);
        // The page number is 1-based and drawn only when the category needs more than one page,
        // just below the page buttons.
        int pages = layout.pages(nodes.size());
        if (pages > 1) {
            graphics.text(font, (page + 1) + "/" + pages, layout.skillX() + layout.skillWidth() / 2 - 9,
                40 + layout.rows() * 24, 0xFFA49E93, false);
        }
        // selected indexes the whole category, not the page, so the detail stays on the same node
        // while the player changes pages.
        SkillTreeScreenModel.Row row = SkillTreeScreenModel.row(tree, nodes.get(selected));
        int x = layout.detailX() + SkillScreenStyle.PAD;
        int textWidth = layout.detailWidth() - 2 * SkillScreenStyle.PAD;
        String name = Component.translatable(SkillTreeScreenModel.nameKey(row.node())).getString();
        graphics.text(font, SkillScreenWidgets.fit(font, name, textWidth), x, 30, 0xFFE8E2D6, false);
        graphics.text(font, Component.translatable("skill_tree.b7_skills.rank", row.rank(), row.node().maxRank()),
            x, 44, 0xFFD4CAB6, false);
        // No cost is shown once the node is at its maximum rank.
        if (row.block() != SkillTreeScreenModel.Block.MAXIMUM_RANK) {
            graphics.text(font, Component.translatable("skill_tree.b7_skills.cost", row.nextCost()),
                x, 56, 0xFFD4CAB6, false);
        }
        // The requirement line appears only when a rank above 0 is needed; the attribute node is
        // looked up by the id the node names.
        if (row.requiredAttributeRank() > 0) {
            SkillTreeNode attribute = SkillTreeCatalog.require(row.node().requiredAttributeId());
            String requires = Component.translatable("skill_tree.b7_skills.requires",
                Component.translatable(SkillTreeScreenModel.nameKey(attribute)), row.requiredAttributeRank()).getString();
            graphics.text(font, SkillScreenWidgets.fit(font, requires, textWidth), x, 68, 0xFFD4CAB6, false);
        }
        // While a purchase holds, its message is shown; otherwise the first reason that blocks buying
        // the node, or, when nothing blocks it, the message of the purchase made for this node.
        String block = row.block().name().toLowerCase(Locale.ROOT);
        // && binds tighter than ||: the purchase message wins while a purchase is blocked, or when
        // the node's own block has a HIDDEN tone and this is the node last bought from here.
        String status = purchaseState.blocked()
            || SkillScreenStyle.noticeTone(block) == SkillScreenStyle.Tone.HIDDEN && row.node().id().equals(purchasedNode)
            ? purchaseState.message() : block;
        // The chosen string serves as both the tone key and the suffix of the notice's translation
        // key.
        SkillScreenStyle.Tone tone = SkillScreenStyle.noticeTone(status);
        if (tone != SkillScreenStyle.Tone.HIDDEN) {
            String notice = Component.translatable("skill_tree.b7_skills.notice." + status).getString();
            int color = tone == SkillScreenStyle.Tone.GOOD ? 0xFF8DA870
                : tone == SkillScreenStyle.Tone.BAD ? 0xFFD0705A : 0xFFA49E93;
            graphics.text(font, SkillScreenWidgets.fit(font, notice, textWidth), x, 86, color, false);
        }
        // Each paragraph is wrapped at word boundaries; lines beyond the rows that fit are dropped.
        List<String> lines = new ArrayList<>();
        String description = Component.translatable(SkillTreeScreenModel.descriptionKey(row.node())).getString();
        for (String paragraph : SkillScreenStyle.paragraphs(description)) {
            String line = "";
            // A word is added to the current line unless that would make the line wider than
            // textWidth; a single word that is too wide still gets its own line and is cut by fit
            // when drawn.
            for (String word : paragraph.split(" ")) {
                if (!line.isEmpty() && font.width(line + " " + word) > textWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = line.isEmpty() ? word : line + " " + word;
                }
            }
            // The last partial line of each paragraph is flushed here, so an empty paragraph adds
            // an empty line.
            lines.add(line);
        }
        // Lines beyond the number of rows that fit are dropped.
        int shown = Math.min(lines.size(),
            SkillScreenStyle.descriptionRows(layout.height(), layout.descriptionLines()));
        for (int index = 0; index < shown; index++) {
            graphics.text(font, SkillScreenWidgets.fit(font, lines.get(index), textWidth), x,
                SkillScreenStyle.DESCRIPTION_TOP + index * SkillScreenStyle.DESCRIPTION_PITCH, 0xFFA49E93, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Hands a tree purchase result from the server to this screen's purchase state. */
    public void onTreePurchaseResult(int containerId, UUID requestId, String nodeId, String code,
                                     long observedOwnerRevision) {
        // The container id and revisions go through unchanged; purchaseState decides whether the
        // result applies.
        purchaseState.result(containerId, requestId, nodeId, code, observedOwnerRevision);
    }

    /** What the player's synced storage shows; UNAVAILABLE without a player. */
    private SkillTreeScreenModel.View readView() {
        return SkillTreeScreenModel.read(minecraft == null || minecraft.player == null
            ? null : minecraft.player.getData(ModAttachments.CHARACTER_PROGRESSION.get()));
    }

    /** Sends a purchase of the selected node, as displayed, for the open menu. */
    private void buy() {
        // The request is built from the tree as displayed; if begin refuses it, nothing is sent
        // and purchasedNode keeps its value.
        CharacterTreeView tree = view.tree().orElseThrow();
        String nodeId = SkillTreeScreenModel.category(category).get(selected).id();
        SkillTreePurchaseUiState.Request request =
            SkillTreePurchaseUiState.displayed(menu.containerId, tree, nodeId);
        if (!purchaseState.begin(request)) {
            return;
        }
        // Set only once begin has accepted, so the detail notice follows the purchase actually
        // under way.
        purchasedNode = nodeId;
        try {
            ClientPacketDistributor.sendToServer(new PurchaseTreePayload(request.containerId(), request.requestId(),
                request.catalogId(), request.catalogVersion(), request.nodeId(), request.expectedRank(),
                request.expectedOwnerRevision(), request.expectedLedgerRevision()));
        } catch (RuntimeException failed) {
            // A failed send is reported to the purchase state instead of leaving it waiting for a
            // result.
            purchaseState.sendFailed();
        }
        // Refreshed after begin, so the buy button's active flag can follow the new state at once.
        refreshButtons();
    }

    /** Shows the tree in the row widgets and sets the page and buy buttons. */
    private void refreshTree(CharacterTreeView tree) {
        List<SkillTreeNode> nodes = SkillTreeScreenModel.category(category);
        // The page is settled first, because the rows and page buttons below depend on it.
        page = layout.page(page, nodes.size());
        for (int index = 0; index < categoryRows.size(); index++) {
            // A category named after an attribute shows that attribute's rank when there is room.
            String name = SkillTreeScreenModel.CATEGORIES.get(index);
            // The attribute is searched in category 0 for an id ending in ":" plus the category
            // name; with no match the row shows rank 0 of 0.
            Optional<SkillTreeNode> attribute = SkillTreeScreenModel.category(0).stream()
                .filter(node -> node.id().endsWith(":" + name)).findFirst();
            categoryRows.get(index).show(Component.translatable("skill_tree.b7_skills.category." + name),
                attribute.map(node -> tree.ranks().rank(node.id())).orElse(0),
                attribute.map(SkillTreeNode::maxRank).orElse(0), SkillScreenStyle.RowState.OPEN, index == category,
                SkillScreenStyle.showsCategoryRank(layout.categoryWidth()));
        }
        for (int index = 0; index < skillRows.size(); index++) {
            int at = page * layout.rows() + index;
            SkillScreenWidgets.Row widget = skillRows.get(index);
            // With 7 nodes, 5 rows and page 1, rows 0 and 1 show nodes 5 and 6 and the other three
            // are hidden.
            widget.visible = at < nodes.size();
            if (widget.visible) {
                SkillTreeScreenModel.Row row = SkillTreeScreenModel.row(tree, nodes.get(at));
                widget.show(Component.translatable(SkillTreeScreenModel.nameKey(row.node())), row.rank(),
                    row.node().maxRank(), SkillScreenStyle.rowState(row.block()), at == selected, true);
            }
        }
        previousPage.active = page > 0;
        // Next is active while a later page exists; with 3 pages it turns off on page 2.
        nextPage.active = page + 1 < layout.pages(nodes.size());
        SkillTreeScreenModel.Row row = SkillTreeScreenModel.row(tree, nodes.get(selected));
        buyButton.setMessage(Component.translatable("skill_tree.b7_skills.buy", row.nextCost()));
        // Buying needs both no blocking reason for the node and consent from the purchase state
        // for this menu, tree and node.
        buyButton.active = row.block() == SkillTreeScreenModel.Block.NONE
            && purchaseState.canBegin(menu.containerId, tree, row.node().id());
    }

    private void refreshButtons() {
        if (view.mode() == SkillTreeScreenModel.Mode.TREE) {
            refreshTree(view.tree().orElseThrow());
            return;
        }
        // Legacy widgets exist only while the storage reads as LEGACY.
        CharacterOwnerData owner = view.legacy().orElse(null);
        if (owner == null) {
            return;
        }
        ProgressionData data = owner.skills();
        // Null until initLegacy has run for this screen.
        if (undoButton != null) {
            undoButton.active = owner.undoView().isPresent();
            undoButton.setTooltip(Tooltip.create(Component.translatable(
                undoButton.active
                    ? "button.dtc_survivor_skills.undo.tooltip"
                    : "button.dtc_survivor_skills.undo.unavailable_tooltip"
            )));
        }
        for (Map.Entry<Skill, Button> entry : upgradeButtons.entrySet()) {
            Skill skill = entry.getKey();
            int level = data.level(skill);
            // The server charges one level point per rank.
            entry.getValue().active = level < skill.maxLevel() && owner.ledger().availableLevelPoints() >= 1;
        }
    }

    private void requestUndoConfirmation() {
        // The ledger revision is taken when the dialog opens, so a confirm sends the revision the
        // player saw.
        CharacterOwnerData owner = view.legacy().orElse(null);
        // Only the action the owner offers for undo is shown. Otherwise the click does nothing.
        CharacterOwnerData.UndoView undo = owner == null ? null : owner.undoView().orElse(null);
        if (undo == null) {
            return;
        }
        long revision = owner.ledger().revision();
        // The undo entry's skill id is expected to name a known Skill; an unknown id throws here.
        Skill skill = Skill.byId(undo.skillId()).orElseThrow();
        minecraft.setScreenAndShow(new ConfirmScreen(
            confirmed -> {
                if (confirmed) {
                    ClientPacketDistributor.sendToServer(new UndoUpgradePayload(undo.id().toString(), revision));
                }
                // Both answers return to this screen, which runs init again.
                minecraft.setScreenAndShow(this);
            },
            Component.translatable("confirm.dtc_survivor_skills.undo.title"),
            Component.translatable("confirm.dtc_survivor_skills.undo.message", Component.translatable(skill.nameKey()), undo.amount()),
            Component.translatable("confirm.dtc_survivor_skills.undo.accept"),
            Component.translatable("confirm.dtc_survivor_skills.undo.cancel")
        ));
    }

    private static Component formatEffect(Skill skill, int level) {
        // HIGHBOUND shows the jump multiplier, capped by the synced server setting, as a
        // percentage; every other skill uses its display value.
        double value = skill == Skill.HIGHBOUND
            ? BalanceCurves.jumpMultiplier(level, ClientServerSettings.jumpMultiplierCap()) * 100.0D
            : BalanceCurves.displayValue(skill, level);
        return switch (skill) {
            // Hearts are half the value, printed with no decimals and rounded half up; a value of
            // 5 prints "3".
            case HEARTWOOD -> Component.translatable(
                "effect.dtc_survivor_skills.hearts",
                String.format(Locale.ROOT, "%.0f", value / 2.0D)
            );
            case IRON_HAND -> Component.translatable(
                "effect.dtc_survivor_skills.melee",
                String.format(Locale.ROOT, "%.1f", value),
                String.format(Locale.ROOT, "%.1f", BalanceCurves.meleeFlatBonus(level))
            );
            case STEADFAST -> Component.translatable(
                "effect.dtc_survivor_skills.points",
                String.format(Locale.ROOT, "%.1f", value)
            );
            // At level 0 or below, the effect reads as none instead of a rate per second.
            case MENDING_PULSE -> level <= 0
                ? Component.translatable("effect.dtc_survivor_skills.none")
                : Component.translatable(
                    "effect.dtc_survivor_skills.per_second",
                    String.format(Locale.ROOT, "%.2f", value)
                );
            // Every other skill shows a percentage with one decimal; a value of 12.345 prints
            // "12.3".
            default -> Component.translatable(
                "effect.dtc_survivor_skills.percent",
                String.format(Locale.ROOT, "%.1f", value)
            );
        };
    }
}
