/*
 * Hub screen of two-column buttons that open the other management screens with this one as parent,
 * send an audit command, report the current room, or open the public room browser.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class OperatorDashboardScreen extends RelayScreen {
    public OperatorDashboardScreen(Screen parent) { super(parent, Component.literal("EvmeLin 통합 운영자 패널")); }

    @Override protected void init() {
        super.init();
        // Two 150-pixel columns with a 10-pixel gap centred on the screen: left starts at
        // centre-155, right at centre+5, rows 25 apart.
        int left = this.width / 2 - 155, right = this.width / 2 + 5, y = 48;
        add(left, y, "방 열기 / 자동 중계", b -> minecraft.gui.setScreen(new RoomControlScreen(this)));
        add(right, y, "플레이어·제재·OP 관리", b -> minecraft.gui.setScreen(new PlayerManagementScreen(this)));
        y += 25;
        add(left, y, "공방 안전·규칙 설정", b -> minecraft.gui.setScreen(new RoomSafetyScreen(this)));
        add(right, y, "세부 권한 관리", b -> minecraft.gui.setScreen(new PermissionManagementScreen(this)));
        y += 25;
        add(left, y, "감사 기록 보기", b -> sendAndClose("room audit")); add(right, y, "현재 공방 신고", b -> reportCurrentRoom());
        y += 25;
        add(left, y, "EvmeLin 애드온", b -> minecraft.gui.setScreen(new AddonScreen(this)));
        add(right, y, "공개 방 목록", b -> DirectoryClient.openBrowser(this));
        y += 35;
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose()).bounds(this.width / 2 - 75, y, 150, 20).build());
    }

    private void add(int x, int y, String text, Button.OnPress action) {
        addRenderableWidget(Button.builder(Component.literal(text), action).bounds(x, y, 150, 20).build());
    }
    /**
     * The screen closes even without a player, in which case no command is sent.
     */
    private void sendAndClose(String command) { if (minecraft.player != null) minecraft.player.connection.sendCommand(command); minecraft.gui.setScreen(null); }
    private void reportCurrentRoom() {
        String roomId = DirectoryClient.activeRoomId();
        // The room ID serves as both room and report target; with no active room the button does
        // nothing.
        if (!roomId.isBlank()) minecraft.gui.setScreen(new ReportScreen(this, roomId, "room", roomId));
    }
}
