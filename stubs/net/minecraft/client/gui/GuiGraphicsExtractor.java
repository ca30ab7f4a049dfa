// Stands in for Minecraft's GuiGraphicsExtractor: keeps the text drawn; sprites are not drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public List<String> texts() {
        return texts;
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString().replaceAll("§.", ""));
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text.replaceAll("§.", ""));
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }
}
