// Stands in for Minecraft's ObjectSelectionList: rows of entries, one of them selected.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected boolean centerListVertically = true;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private @Nullable E selected;

    protected ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void replaceEntries(Collection<E> newEntries) {
        // The selection is kept here even if it is no longer listed, unlike Minecraft, whose list
        // clears it when entries are replaced.
        entries.clear();
        entries.addAll(newEntries);
        for (int index = 0; index < entries.size(); index++) {
            // Rows are placed once here and never move with scrolling, unlike Minecraft, which
            // lays them out each frame from the scroll amount.
            entries.get(index).place(x + (width - getRowWidth()) / 2, y + index * itemHeight + 2, getRowWidth());
        }
    }

    public void setSelected(@Nullable E entry) {
        selected = entry;
    }

    public @Nullable E getSelected() {
        return selected;
    }

    public List<E> children() {
        return entries;
    }

    public int getRowWidth() {
        return 220;
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int contentX;
        private int contentY;
        private int rowWidth;

        void place(int x, int y, int width) {
            contentX = x;
            contentY = y;
            rowWidth = width;
        }

        public int getContentX() {
            return contentX;
        }

        public int getContentY() {
            return contentY;
        }

        public int getContentRight() {
            return contentX + rowWidth;
        }

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public boolean keyPressed(KeyEvent event) {
            return false;
        }

        public abstract Component getNarration();
    }
}
