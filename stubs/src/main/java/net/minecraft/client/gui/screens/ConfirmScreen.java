// Stand-in for Minecraft's ConfirmScreen: a question with a yes and a no button.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yes;
    private final Component no;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(yes, ignored -> callback.accept(true))
                .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(no, ignored -> callback.accept(false))
                .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, width / 2 - font.width(title) / 2, 70, 0xFFFFFFFF, true);
        // The message is drawn as a single line, where the game's screen wraps it over several
        // lines.
        graphics.text(font, message, width / 2 - font.width(message) / 2, 90, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
