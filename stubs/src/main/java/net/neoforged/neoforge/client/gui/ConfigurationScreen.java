// Stand-in for NeoForge's ConfigurationScreen: a plain screen naming the mod whose config it edits; Done returns.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", container.getModId()));
        this.container = container;
        this.parent = parent;
    }

    public ModContainer container() {
        return container;
    }

    @Override
    protected void init() {
        // The Done button is the only widget; NeoForge's screen lists the mod's config values and
        // lets them be edited.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), ignored -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, width / 2 - font.width(title) / 2, 15, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
