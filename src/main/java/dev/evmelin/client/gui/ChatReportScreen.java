/*
 * Lets a player report a chat message by its number and a reason. submit sends a room command over
 * the game connection and also files a report through DirectoryClient against the active room; the
 * result text becomes the status line and the widgets are rebuilt.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ChatReportScreen extends RelayScreen {
    private EditBox messageId, reason;
    private String status = "채팅 끝의 [#번호]를 입력하면 해당 메시지가 방 감사 기록에 연결됩니다.";

    public ChatReportScreen(Screen parent) { super(parent, Component.literal("채팅 메시지 신고")); }

    @Override protected void init() {
        super.init();
        int x = this.width / 2;
        messageId = new EditBox(this.font, x - 150, 58, 300, 20, Component.literal("메시지 ID"));
        messageId.setHint(Component.literal("메시지 번호 (예: 42)")); messageId.setMaxLength(10);
        addRenderableWidget(messageId);
        reason = new EditBox(this.font, x - 150, 84, 300, 20, Component.literal("신고 사유"));
        reason.setHint(Component.literal("신고 사유")); reason.setMaxLength(160); addRenderableWidget(reason);
        addRenderableWidget(Button.builder(Component.literal("신고 제출"), b -> submit()).bounds(x - 150, 114, 145, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose()).bounds(x + 5, 114, 145, 20).build());
    }

    private void submit() {
        // Every non-digit is stripped, so "[#42]" becomes "42"; the reason only loses surrounding
        // whitespace.
        String id = messageId.getValue().replaceAll("[^0-9]", ""); String why = reason.getValue().strip();
        String roomId = DirectoryClient.activeRoomId();
        // Needs a number, an active room and a connected player; otherwise only the status text
        // changes and nothing is sent.
        if (id.isBlank() || roomId.isBlank() || minecraft.player == null) {
            status = "현재 공방과 올바른 메시지 번호를 확인하세요."; return;
        }
        if (why.isBlank()) why = "채팅 규칙 위반";
        // The reason is appended unquoted, so any spaces in it pass as extra words of the command.
        minecraft.player.connection.sendCommand("room reportchat " + id + " " + why);
        DirectoryClient.report(roomId, "chat", "#" + id, "채팅", why,
                result -> { status = result; rebuildWidgets(); });
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, Component.literal(status), this.width / 2, 148, 0xFFCCCCCC);
        graphics.centeredText(this.font, Component.literal("전체 채팅은 중앙 서버에 저장하지 않습니다."),
                this.width / 2, 166, 0xFFAAAAAA);
    }
}
