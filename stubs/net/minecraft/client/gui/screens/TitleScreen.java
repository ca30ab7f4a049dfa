// Stands in for Minecraft's title screen, with its multiplayer button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public final class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        // Only the multiplayer button; Minecraft's title screen has several more.
        addRenderableWidget(Button.builder(Component.literal("멀티플레이"),
                b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this))).bounds(width / 2 - 100, 100, 200, 20).build());
    }

    @Override
    public void onClose() {
    }
}
