// Stands in for Forge's ScreenEvent.Init.Post: posted after a screen's init.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ScreenEvent {
    private ScreenEvent() {}

    public static final class Init {
        private Init() {}

        public record Post(Screen getScreen) {
            public static final EventBus<Post> BUS = new EventBus<>();

            public void addListener(AbstractWidget widget) {
                getScreen.addRenderableWidget(widget);
            }
        }
    }
}
