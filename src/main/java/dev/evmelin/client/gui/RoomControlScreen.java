/*
 * Lets the player set a room name, a player capacity and whether broadcasters may join, and then
 * open or close a hosted room for the current singleplayer world through RoomHostingController.
 * Starting values come from RoomState when it exists, and from fixed defaults otherwise. Opening
 * first goes through a terms screen, and the room opens only if the player agrees. Every action
 * writes the status text in message, which is drawn each frame. The invite-copy button and the
 * code line at the bottom follow DirectoryClient's current invite code.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;
import dev.evmelin.client.RoomHostingController;
import dev.evmelin.state.RoomState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class RoomControlScreen extends RelayScreen {
    private String message = "버튼 한 번으로 LAN 서버·공개 목록·내장 중계를 함께 엽니다.";
    /**
     * Allowed capacities; capacityIndex always points into this array because changeCapacity wraps
     * around both ends.
     */
    private static final int[] CAPACITIES = {2, 4, 8, 12, 16, 24, 32, 48, 64};
    private EditBox roomName;
    /**
     * Index 2 selects 8, the same capacity init assumes when no RoomState exists; if the stored
     * maxPlayers is not in CAPACITIES, init leaves this index unchanged.
     */
    private int capacityIndex = 2;
    private Button capacityButton;
    private Button broadcasterButton;
    private Button copyInviteButton;
    /**
     * Reloaded from RoomState on every init, and sent to RoomHostingController as soon as it is
     * toggled.
     */
    private boolean broadcasterAllowed;

    public RoomControlScreen(Screen parent) {
        super(parent, Component.literal("방 열기 / 자동 중계"));
    }

    @Override protected void init() {
        super.init();
        int center = width / 2;
        RoomState state = RoomState.get();
        int configured = state == null ? 8 : state.maxPlayers();
        broadcasterAllowed = state != null && state.broadcasterAllowed();
        // Linear search for the stored capacity; for example a stored 12 selects index 3.
        for (int index = 0; index < CAPACITIES.length; index++) {
            if (CAPACITIES[index] == configured) capacityIndex = index;
        }

        roomName = new EditBox(font, center - 150, 48, 300, 20, Component.literal("방 이름"));
        roomName.setHint(Component.literal("방 이름을 입력하세요"));
        roomName.setMaxLength(64);
        roomName.setValue(state == null ? "내 EvmeLin 방" : state.roomName());
        addRenderableWidget(roomName);

        int y = 70;
        addRenderableWidget(Button.builder(Component.literal("−"), b -> changeCapacity(-1))
                .bounds(center - 150, y, 40, 20).build());
        // Clicking the centre label also steps forward, the same as the plus button.
        capacityButton = Button.builder(Component.literal(capacityText()), b -> changeCapacity(1))
                .bounds(center - 105, y, 210, 20).build();
        addRenderableWidget(capacityButton);
        addRenderableWidget(Button.builder(Component.literal("+"), b -> changeCapacity(1))
                .bounds(center + 110, y, 40, 20).build());
        y += 24;
        broadcasterButton = Button.builder(Component.literal(broadcasterText()), b -> toggleBroadcasters())
                .bounds(center - 100, y, 200, 20).build();
        addRenderableWidget(broadcasterButton);
        y += 23;
        addRenderableWidget(Button.builder(Component.literal("공방 안전·규칙 설정"),
                b -> minecraft.gui.setScreen(new RoomSafetyScreen(this)))
                .bounds(center - 100, y, 200, 20).build());

        y += 22;
        addRenderableWidget(Button.builder(Component.literal("방 열기"), b -> requestOpen())
                .bounds(center - 100, y, 200, 20).build());

        y += 22;
        addRenderableWidget(Button.builder(Component.literal("방 닫기"), b -> closeRoom())
                .bounds(center - 100, y, 200, 20).build());
        y += 22;
        copyInviteButton = Button.builder(Component.literal(copyButtonText()), b -> copyInviteCode())
                .bounds(center - 100, y, 200, 20).build();
        // Copying is possible only while an invite code exists.
        copyInviteButton.active = !DirectoryClient.inviteCode().isBlank();
        addRenderableWidget(copyInviteButton);
        y += 24;
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose())
                .bounds(center - 75, y, 150, 20).build());
    }

    private void requestOpen() {
        IntegratedServer server = minecraft.getSingleplayerServer();
        // Hosting needs the integrated server, which exists only inside a singleplayer world.
        if (server == null) {
            message = "싱글플레이 월드에서만 방을 열 수 있습니다.";
            return;
        }
        // The current choices are copied into locals so the agree callback opens the room with the
        // values shown when the button was pressed, even if the fields change before the terms
        // screen calls back.
        String requestedName = roomName.getValue();
        int requestedCapacity = CAPACITIES[capacityIndex];
        boolean requestedBroadcastSetting = broadcasterAllowed;
        minecraft.gui.setScreen(new TermsAgreementScreen(this,
                Component.literal("방 열기 전 이용 안내"),
                () -> openRoom(server, requestedName, requestedCapacity, requestedBroadcastSetting),
                () -> message = "약관에 미동의하여 방을 열지 않았습니다."));
    }

    private void openRoom(IntegratedServer server, String name, int capacity, boolean allowBroadcasters) {
        message = "안전한 중계 연결과 공개 목록을 준비하는 중...";
        // The result callback's status update and button refresh are wrapped in minecraft.execute,
        // which runs them on the client thread where widgets are changed.
        RoomHostingController.open(server, name, capacity, allowBroadcasters, result -> minecraft.execute(() -> {
            message = result;
            // Guards against the callback arriving before init has created the button.
            if (copyInviteButton != null) {
                copyInviteButton.active = !DirectoryClient.inviteCode().isBlank();
                copyInviteButton.setMessage(Component.literal(copyButtonText()));
            }
        }));
    }

    private void closeRoom() {
        // Only the button is disabled here rather than re-reading the invite code, so it stays off
        // right after closing.
        RoomHostingController.closeManually();
        message = "방을 닫았습니다. 다음 월드 접속 시 자동으로 열리지 않습니다.";
        if (copyInviteButton != null) {
            copyInviteButton.active = false;
            copyInviteButton.setMessage(Component.literal(copyButtonText()));
        }
    }

    private void changeCapacity(int delta) {
        // floorMod wraps in both directions: from index 0 with delta -1 it gives 8 (64 players),
        // and from index 8 with +1 it gives 0 (2 players).
        capacityIndex = Math.floorMod(capacityIndex + delta, CAPACITIES.length);
        capacityButton.setMessage(Component.literal(capacityText()));
    }

    private String capacityText() { return "최대 접속 인원: " + CAPACITIES[capacityIndex] + "명"; }

    private void toggleBroadcasters() {
        broadcasterAllowed = !broadcasterAllowed;
        broadcasterButton.setMessage(Component.literal(broadcasterText()));
        // Applied at once, whether or not a room is currently open.
        RoomHostingController.setBroadcasterAllowed(broadcasterAllowed);
        message = broadcasterAllowed ? "방송인 접속을 허용했습니다." : "방송인 접속을 허용하지 않습니다.";
    }

    private String broadcasterText() { return "방송인 접속: " + (broadcasterAllowed ? "허용" : "비허용"); }

    private String copyButtonText() {
        String code = DirectoryClient.inviteCode();
        // A blank code yields a label telling the player to open the room first.
        return code.isBlank() ? "초대 코드 복사 (방을 먼저 여세요)" : "초대 코드 복사: " + code;
    }

    private void copyInviteCode() {
        String code = DirectoryClient.inviteCode();
        // Clicking is refused with a message when no code exists, which can happen if the code
        // clears while the button is still active.
        if (code.isBlank()) {
            message = "열려 있는 방의 초대 코드가 없습니다.";
            return;
        }
        minecraft.keyboardHandler.setClipboard(code);
        message = "초대 코드 " + code + "를 클립보드에 복사했습니다.";
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, Component.literal(message), width / 2, 34, 0xFFCCCCCC);
        String code = DirectoryClient.inviteCode();
        if (!code.isBlank()) {
            // Remaining invite lifetime in seconds; expiry is an epoch-seconds timestamp.
            long left = Math.max(0L, DirectoryClient.inviteExpiresAt() - System.currentTimeMillis() / 1000L);
            // Hours are rounded down but shown as at least 1, so 5399 seconds left shows 1, 7200
            // shows 2, and an already expired code still shows 1.
            graphics.centeredText(font, Component.literal("현재 초대 코드: " + code + " · 약 " + Math.max(1L, left / 3600L) + "시간 남음"),
                    width / 2, 232, 0xFF55FF55);
        }
    }
}
