// Stands in for the client's screen holder: a new screen is initialised at 427 x 240.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public final class Gui {
    private @Nullable Screen screen;

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(427, 240);
    }

    public @Nullable Screen screen() {
        return screen;
    }
}
