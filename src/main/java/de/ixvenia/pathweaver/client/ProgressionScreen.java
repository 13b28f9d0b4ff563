package de.ixvenia.pathweaver.client;

import de.ixvenia.pathweaver.PathweaverProgression;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.UndoUpgradePayload;
import de.ixvenia.pathweaver.network.UpgradeSkillPayload;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.ProgressionData;
import de.ixvenia.pathweaver.progression.Skill;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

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
 * Shows every Skill as a card in two columns. The buttons only send upgrade or undo requests, and
 * the displayed state is read from the player's progression attachment.
 */
public final class ProgressionScreen extends AbstractContainerScreen<ProgressionMenu> {
    private static final int PANEL_WIDTH = 480;
    private static final int PANEL_HEIGHT = 288;
    private static final int CARD_WIDTH = 196;
    private static final int CARD_HEIGHT = 26;
    private static final Identifier BACKGROUND =
        PathweaverProgression.id("textures/gui/progression_book.png");
    private static final Identifier ICONS = PathweaverProgression.id("textures/gui/skill_icons.png");
    /**
     * The sheet holds 8 columns by 2 rows of 24px icons (192/24 by 48/24), picked by skill index.
     */
    private static final int ICON_SHEET_WIDTH = 192;
    private static final int ICON_SHEET_HEIGHT = 48;
    /**
     * This array is indexed by tier ordinal, so a fifth tier would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TIER_COLORS = {0xFF66895E, 0xFF438B9A, 0xFF765A9C, 0xFFC08A2E};
    private final Map<Skill, Button> upgradeButtons = new EnumMap<>(Skill.class);
    private Button undoButton;

    public ProgressionScreen(ProgressionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PANEL_WIDTH, PANEL_HEIGHT);
        this.titleLabelX = 50;
        this.titleLabelY = 21;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize and when returning from the confirm screen. Clearing drops
        // buttons from the previous layout.
        upgradeButtons.clear();
        undoButton = addRenderableWidget(Button.builder(Component.translatable("button.dtc_survivor_skills.undo"), ignored -> {
            requestUndoConfirmation();
        }).bounds(leftPos + 277, topPos + 16, 24, 20)
            .tooltip(Tooltip.create(Component.translatable("button.dtc_survivor_skills.undo.tooltip")))
            .build());
        Skill[] skills = Skill.values();
        for (int index = 0; index < skills.length; index++) {
            Skill skill = skills[index];
            // The card grid has two columns 220px apart and rows 28px apart. Index 3 lands at
            // column 1, row 1: leftPos+252, topPos+71. extractBackground and extractLabels repeat
            // this layout and must stay in sync.
            int column = index % 2;
            int row = index / 2;
            int cardX = leftPos + 32 + column * 220;
            int cardY = topPos + 43 + row * 28;
            Button button = Button.builder(Component.translatable("button.dtc_survivor_skills.upgrade"), ignored ->
                ClientPacketDistributor.sendToServer(new UpgradeSkillPayload(skill.id())))
                .bounds(cardX + 173, cardY + 3, 19, 20)
                .build();
            upgradeButtons.put(skill, addRenderableWidget(button));
        }
        // Sets the active states before the first frame rather than waiting for a tick.
        refreshButtons();
    }

    @Override
    protected void containerTick() {
        // The attachment and experience are re-read every tick, so buttons follow synced data.
        refreshButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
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
            int tierColor = TIER_COLORS[skill.tier().ordinal()];
            graphics.fill(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, 0x76F5E2B8);
            graphics.fill(x, y, x + 3, y + CARD_HEIGHT, tierColor);
            graphics.outline(x, y, CARD_WIDTH, CARD_HEIGHT, 0xA06B4D31);
            // Icons follow enum order, so reordering Skill changes which icon each card shows.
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
        // Without a player there is no progression data, so no labels are drawn.
        if (minecraft.player == null) {
            return;
        }

        ProgressionData data = minecraft.player.getData(ModAttachments.PROGRESSION.get());
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF3A291D, false);
        graphics.text(
            font,
            Component.translatable("menu.dtc_survivor_skills.experience", minecraft.player.totalExperience),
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
            // Label coordinates are relative to the panel origin (leftPos, topPos), unlike the
            // background.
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

            // Maxed skills skip the cost lookup, and the 0 is never shown.
            int nextCost = level >= skill.maxLevel() ? 0 : BalanceCurves.upgradeCost(skill, level);
            Component status = level >= skill.maxLevel()
                ? Component.translatable("menu.dtc_survivor_skills.maximum")
                : Component.translatable(
                    "menu.dtc_survivor_skills.level_cost",
                    level,
                    skill.maxLevel(),
                    nextCost
                );
            graphics.text(font, status, localX + 32, localY + 14, 0xFF765A42, false);

            // Mouse coordinates are screen-space, so the card origin is converted before the hover
            // test. The hover area ends at x+171, before the button at x+173.
            int globalX = leftPos + localX;
            int globalY = topPos + localY;
            // Hover area covers the card except the upgrade button
            if (mouseX >= globalX && mouseX < globalX + CARD_WIDTH - 25 &&
                mouseY >= globalY && mouseY < globalY + CARD_HEIGHT) {
                graphics.setTooltipForNextFrame(
                    font,
                    Component.translatable(skill.descriptionKey(), formatEffect(skill, level)),
                    mouseX,
                    mouseY
                );
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void refreshButtons() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        ProgressionData data = minecraft.player.getData(ModAttachments.PROGRESSION.get());
        if (undoButton != null) {
            undoButton.active = data.canUndoLastUpgrade();
            undoButton.setTooltip(Tooltip.create(Component.translatable(
                undoButton.active
                    ? "button.dtc_survivor_skills.undo.tooltip"
                    : "button.dtc_survivor_skills.undo.unavailable_tooltip"
            )));
        }
        for (Map.Entry<Skill, Button> entry : upgradeButtons.entrySet()) {
            Skill skill = entry.getKey();
            int level = data.level(skill);
            // For maxed skills, MAX_VALUE makes the experience check fail as well.
            int cost = level >= skill.maxLevel() ? Integer.MAX_VALUE : BalanceCurves.upgradeCost(skill, level);
            entry.getValue().active = level < skill.maxLevel()
                && (minecraft.player.hasInfiniteMaterials() || minecraft.player.totalExperience >= cost);
        }
    }

    private void requestUndoConfirmation() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        ProgressionData data = minecraft.player.getData(ModAttachments.PROGRESSION.get());
        // Only a transaction that can still be undone is offered. Otherwise the click does
        // nothing.
        ProgressionData.UpgradeTransaction transaction = data.lastUpgrade()
            .filter(ignored -> data.canUndoLastUpgrade())
            .orElse(null);
        if (transaction == null) {
            return;
        }
        // A transaction whose skill id matches no Skill throws here.
        Skill skill = Skill.byId(transaction.skillId()).orElseThrow();
        minecraft.setScreenAndShow(new ConfirmScreen(
            confirmed -> {
                if (confirmed) {
                    // The transaction id is sent so the request names the exact upgrade shown in
                    // the dialog.
                    ClientPacketDistributor.sendToServer(new UndoUpgradePayload(transaction.transactionId()));
                }
                // Returns to this screen whether or not the undo was confirmed.
                minecraft.setScreenAndShow(this);
            },
            Component.translatable("confirm.dtc_survivor_skills.undo.title"),
            Component.translatable("confirm.dtc_survivor_skills.undo.message", Component.translatable(skill.nameKey()), transaction.paidExperience()),
            Component.translatable("confirm.dtc_survivor_skills.undo.accept"),
            Component.translatable("confirm.dtc_survivor_skills.undo.cancel")
        ));
    }

    /**
     * HIGHBOUND uses the server-synced cap and scales to percent, so a multiplier of 0.2 shows as
     * 20.0.
     */
    private static Component formatEffect(Skill skill, int level) {
        double value = skill == Skill.HIGHBOUND
            ? BalanceCurves.jumpMultiplier(level, ClientServerSettings.jumpMultiplierCap()) * 100.0D
            : BalanceCurves.displayValue(skill, level);
        return switch (skill) {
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
            // At level 0 the "none" text replaces a zero rate.
            case MENDING_PULSE -> level <= 0
                ? Component.translatable("effect.dtc_survivor_skills.none")
                : Component.translatable(
                    "effect.dtc_survivor_skills.per_second",
                    String.format(Locale.ROOT, "%.2f", value)
                );
            // All other skills are shown as a percentage with one decimal.
            default -> Component.translatable(
                "effect.dtc_survivor_skills.percent",
                String.format(Locale.ROOT, "%.1f", value)
            );
        };
    }
}
