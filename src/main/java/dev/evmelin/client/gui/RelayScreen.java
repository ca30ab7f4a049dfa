package dev.evmelin.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the EvmeLin screens: remembers the screen it was opened from, returns there on close,
 * and draws the title at the top.
 */
public abstract class RelayScreen extends Screen {
    protected final Screen parent;

    protected RelayScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    @Override
    public void onClose() {
        // Goes back to the screen this one came from instead of leaving the menus.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Drawn after super, so the title sits over the widgets, 15 px from the top, in opaque
        // white.
        graphics.centeredText(font, title, width / 2, 15, 0xFFFFFFFF);
    }
}
