/*
 * Shows directory rooms as a scrollable, selectable list of 36-pixel rows. Each row draws an icon,
 * the name, the player count, the description, a details line and a ping sprite. The owning screen
 * supplies rooms through setRooms and refreshes single rows through updateRoom. Every selection
 * change, including the one setRooms makes, is passed back to the screen through onRoomSelected. A
 * double-click or the selection key on a row asks the screen to connect to the selected room.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.SelectableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

final class RoomSelectionList extends ObjectSelectionList<RoomSelectionList.RoomEntry> {
    private static final Identifier UNKNOWN_SERVER = Identifier.withDefaultNamespace("textures/misc/unknown_server.png");
    private static final Identifier UNREACHABLE = Identifier.withDefaultNamespace("server_list/unreachable");
    private static final Identifier PING_1 = Identifier.withDefaultNamespace("server_list/ping_1");
    private static final Identifier PING_2 = Identifier.withDefaultNamespace("server_list/ping_2");
    private static final Identifier PING_3 = Identifier.withDefaultNamespace("server_list/ping_3");
    private static final Identifier PING_4 = Identifier.withDefaultNamespace("server_list/ping_4");
    private static final Identifier PING_5 = Identifier.withDefaultNamespace("server_list/ping_5");
    private static final Identifier PINGING_1 = Identifier.withDefaultNamespace("server_list/pinging_1");
    private static final Identifier PINGING_2 = Identifier.withDefaultNamespace("server_list/pinging_2");
    private static final Identifier PINGING_3 = Identifier.withDefaultNamespace("server_list/pinging_3");
    private static final Identifier PINGING_4 = Identifier.withDefaultNamespace("server_list/pinging_4");
    private static final Identifier PINGING_5 = Identifier.withDefaultNamespace("server_list/pinging_5");
    private static final Identifier JOIN = Identifier.withDefaultNamespace("server_list/join");
    private static final Identifier JOIN_HIGHLIGHTED = Identifier.withDefaultNamespace("server_list/join_highlighted");

    private final RoomBrowserScreen screen;
    private final int rowWidth;

    RoomSelectionList(RoomBrowserScreen screen, Minecraft minecraft, int width, int height, int y) {
        super(minecraft, width, height, y, 36);
        this.screen = screen;
        // Clamps width minus 40 into 260..500, so width 400 gives 360, width 200 gives 260 and
        // width 800 gives 500.
        this.rowWidth = Math.min(500, Math.max(260, width - 40));
        this.centerListVertically = false;
    }

    /**
     * Rebuilds every row from scratch and reselects by id. If selectedId is null or matches no
     * room, the selection is cleared and the screen is told null. If ids repeat, the last match
     * wins.
     */
    void setRooms(List<DirectoryClient.RoomEntry> rooms, @Nullable String selectedId) {
        List<RoomEntry> entries = new ArrayList<>(rooms.size());
        RoomEntry selectedEntry = null;
        for (DirectoryClient.RoomEntry room : rooms) {
            RoomEntry entry = new RoomEntry(room);
            entries.add(entry);
            if (selectedId != null && room.id().equals(selectedId)) {
                selectedEntry = entry;
            }
        }
        // Rows are replaced before selecting, so the chosen entry already belongs to the list when
        // setSelected runs.
        replaceEntries(entries);
        setSelected(selectedEntry);
    }

    @Override
    public void setSelected(@Nullable RoomEntry selected) {
        super.setSelected(selected);
        // The screen is notified after the list's own selection is set, so it sees the new state;
        // a null selection is passed on as null.
        this.screen.onRoomSelected(selected == null ? null : selected.room);
    }

    DirectoryClient.@Nullable RoomEntry selectedRoom() {
        RoomEntry entry = getSelected();
        return entry == null ? null : entry.room;
    }

    /**
     * Swaps the room data inside the existing row, so selection and scroll position stay put. Only
     * the first row with a matching id changes, and an unknown id does nothing.
     */
    void updateRoom(DirectoryClient.RoomEntry updated) {
        for (RoomEntry entry : children()) {
            if (entry.room.id().equals(updated.id())) {
                entry.room = updated;
                return;
            }
        }
    }

    @Override
    public int getRowWidth() {
        return this.rowWidth;
    }

    final class RoomEntry extends ObjectSelectionList.Entry<RoomEntry> implements SelectableEntry {
        /**
         * Mutable so updateRoom can replace the data without rebuilding the row.
         */
        private DirectoryClient.RoomEntry room;

        private RoomEntry(DirectoryClient.RoomEntry room) {
            this.room = room;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int x = getContentX();
            int y = getContentY();
            int textX = x + 35;
            int pingX = getContentRight() - 15;

            graphics.blit(RenderPipelines.GUI_TEXTURED, UNKNOWN_SERVER, x, y, 0, 0, 32, 32, 32, 32);

            String playerText = room.players() + "/" + room.maxPlayers();
            int playerWidth = minecraft.font.width(playerText);
            // The player count sits 5 pixels left of the ping icon. For example, with content x 0
            // and right edge 300, pingX is 285; a 17-pixel "3/8" starts at 263, leaving the name
            // 263 - 35 - 5 = 223 pixels, but never less than 40.
            int playerX = pingX - playerWidth - 5;
            int nameWidth = Math.max(40, playerX - textX - 5);
            graphics.text(minecraft.font, ellipsize(room.name(), nameWidth), textX, y + 1, 0xFFFFFFFF);

            // The count turns red when the room is locked or full (players at or above the
            // maximum); otherwise it is gray.
            int statusColor = room.locked() || room.players() >= room.maxPlayers() ? 0xFFFF5555 : 0xFFAAAAAA;
            graphics.text(minecraft.font, playerText, playerX, y + 1, statusColor);

            // A blank description is replaced by placeholder text, so the second line is never
            // empty.
            String description = room.description().isBlank() ? "설명 없음" : room.description();
            graphics.text(minecraft.font, ellipsize(description, getContentRight() - textX - 4), textX, y + 12, 0xFFAAAAAA);

            String details = "[" + room.tag() + "] · 방송 " + (room.broadcasterAllowed() ? "허용" : "비허용");
            // Locked takes priority over full, so a locked full room shows only the locked marker.
            if (room.locked()) {
                details += " · 잠김";
            } else if (room.players() >= room.maxPlayers()) {
                details += " · 가득 참";
            }
            graphics.text(minecraft.font, ellipsize(details, getContentRight() - textX - 4), textX, y + 23, room.locked() ? 0xFFFF5555 : 0xFF55FFFF);

            Identifier pingSprite = pingSprite(room.pingMillis());
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, pingSprite, pingX, y, 10, 8);
            // The tooltip appears only while the cursor is inside the 10x8 ping icon, edges
            // included.
            if (mouseX >= pingX && mouseX <= pingX + 10 && mouseY >= y && mouseY <= y + 8) {
                graphics.setTooltipForNextFrame(Component.literal(pingText(room.pingMillis())), mouseX, mouseY);
            }

            if (hovered) {
                graphics.fill(x, y, x + 32, y + 32, -1601138544);
                // Only the right half of the icon, offsets 16..31, shows the highlighted join
                // sprite.
                Identifier joinSprite = mouseX - x >= 16 && mouseX - x < 32 && mouseY - y >= 0 && mouseY - y < 32
                        ? JOIN_HIGHLIGHTED
                        : JOIN;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, joinSprite, x, y, 32, 32);
            }
        }

        /**
         * Returns text unchanged if it fits. Otherwise it cuts the text to the width minus the
         * ellipsis width (floored at 0) and appends the ellipsis, so a tiny width yields just the
         * ellipsis.
         */
        private String ellipsize(String value, int width) {
            if (minecraft.font.width(value) <= width) {
                return value;
            }
            return minecraft.font.plainSubstrByWidth(value, Math.max(0, width - minecraft.font.width("…"))) + "…";
        }

        private Identifier pingSprite(long ping) {
            if (ping == -1L) {
                // -1 means the ping is still being measured. Because & binds looser than +, the
                // sum of 100 ms ticks and twice the row index is masked to 0..7. Each row gets its
                // own offset, so rows animate out of step. For example, millis 1234 with index 1
                // gives 12 + 2 = 14, and 14 & 7 = 6.
                int frame = (int) (Util.getMillis() / 100L + children().indexOf(this) * 2 & 7L);
                if (frame > 4) {
                    // Folds 5, 6, 7 back to 3, 2, 1, so the frames sweep up and down; the earlier
                    // 6 becomes 2, which picks PINGING_3.
                    frame = 8 - frame;
                }
                return switch (frame) {
                    case 1 -> PINGING_2;
                    case 2 -> PINGING_3;
                    case 3 -> PINGING_4;
                    case 4 -> PINGING_5;
                    default -> PINGING_1;
                };
            }
            // Any other negative value is treated as unreachable.
            if (ping < 0L) {
                return UNREACHABLE;
            }
            // Lower ping gets more bars, so 420 ms falls through to PING_3 and 1000 ms or more
            // gets PING_1.
            if (ping < 150L) {
                return PING_5;
            }
            if (ping < 300L) {
                return PING_4;
            }
            if (ping < 600L) {
                return PING_3;
            }
            if (ping < 1000L) {
                return PING_2;
            }
            return PING_1;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Connecting on a double-click still passes the click to super, so the clicked row is
            // also selected.
            if (doubleClick) {
                screen.connectSelected();
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The selection key connects and consumes the event, so super never sees it.
            if (event.isSelection()) {
                screen.connectSelected();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public Component getNarration() {
            return Component.literal(room.name() + ", " + room.description() + ", " + room.players() + "명 중 "
                    + room.maxPlayers() + "명, " + pingText(room.pingMillis()));
        }
    }

    /**
     * Follows the same convention as pingSprite: -1 means measuring, other negatives mean
     * unreachable, and anything else is shown in milliseconds.
     */
    private static String pingText(long ping) {
        if (ping == -1L) {
            return "핑 측정 중";
        }
        if (ping < 0L) {
            return "연결할 수 없음";
        }
        return "핑 " + ping + "밀리초";
    }
}
