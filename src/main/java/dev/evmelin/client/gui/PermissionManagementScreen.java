/*
 * Grants or denies one room permission to a named player by sending a room permission command.
 * Online player names are captured and sorted when the screen is built; arrow buttons copy them
 * into an editable box, and a second pair steps through the RoomPermission constants. set checks
 * the typed name, then sends the name, the constant's name and the flag as one command.
 */
package dev.evmelin.client.gui;

import com.mojang.authlib.GameProfile;

import dev.evmelin.state.RoomPermission;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class PermissionManagementScreen extends RelayScreen {
    /**
     * Taken once at construction, so players joining or leaving while the screen is open are not
     * listed; empty when there is no connection.
     */
    private final List<String> players = minecraft.getConnection() == null ? List.of() :
            minecraft.getConnection().getOnlinePlayers().stream().map(PlayerInfo::getProfile)
                    .map(GameProfile::name).sorted().toList();
    private int playerIndex, permissionIndex;
    private EditBox target;

    public PermissionManagementScreen(Screen parent) { super(parent, Component.literal("세부 운영 권한 관리")); }

    @Override protected void init() {
        super.init();
        int x = this.width / 2;
        target = new EditBox(this.font, x - 100, 44, 200, 20, Component.literal("대상 플레이어"));
        target.setHint(Component.literal("플레이어 이름"));
        // Because init runs again on rebuild, the box is reset to the selected name, replacing
        // anything typed by hand.
        if (!players.isEmpty()) target.setValue(players.get(playerIndex));
        addRenderableWidget(target);
        addRenderableWidget(Button.builder(Component.literal("◀ 사람"), b -> cyclePlayer(-1)).bounds(x - 155, 44, 48, 20).build());
        addRenderableWidget(Button.builder(Component.literal("사람 ▶"), b -> cyclePlayer(1)).bounds(x + 107, 44, 48, 20).build());
        int y = 84;
        addRenderableWidget(Button.builder(Component.literal("◀ 이전 권한"), b -> cyclePermission(-1)).bounds(x - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("다음 권한 ▶"), b -> cyclePermission(1)).bounds(x + 5, y, 150, 20).build());
        y += 32;
        addRenderableWidget(Button.builder(Component.literal("이 권한 허용"), b -> set(true)).bounds(x - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("이 권한 거부"), b -> set(false)).bounds(x + 5, y, 150, 20).build());
        y += 38;
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose()).bounds(x - 75, y, 150, 20).build());
    }

    private void cyclePlayer(int offset) {
        if (players.isEmpty()) return;
        // Wraps around: with 3 names, index 2 plus 1 gives 0.
        playerIndex = Math.floorMod(playerIndex + offset, players.size());
        target.setValue(players.get(playerIndex));
    }
    private void cyclePermission(int offset) {
        // Cycles in enum declaration order; with the 18 constants the switch below covers, index 0
        // minus 1 gives 17.
        permissionIndex = Math.floorMod(permissionIndex + offset, RoomPermission.values().length);
    }
    private void set(boolean allowed) {
        String name = target.getValue().trim();
        // Accepts only 1–16 letters, digits or underscores, so a name with a space such as "a b"
        // sends nothing and cannot add extra command words.
        if (!name.matches("[A-Za-z0-9_]{1,16}") || minecraft.player == null) return;
        // For example "room permission Steve KICK true"; the constant's name, not the Korean
        // label, is what gets sent.
        minecraft.player.connection.sendCommand("room permission " + name + " " + current().name() + " " + allowed);
    }
    private RoomPermission current() { return RoomPermission.values()[permissionIndex]; }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, Component.literal("선택 권한: " + korean(current()) + " (" + current().name() + ")"),
                this.width / 2, 70, 0xFFFFFFFF);
        graphics.centeredText(this.font, Component.literal("서버는 역할 서열과 방장 보호를 다시 검사합니다."),
                this.width / 2, 190, 0xFFAAAAAA);
    }

    /**
     * The switch expression has no default, so it must name every RoomPermission constant; adding
     * a constant needs a label here before this compiles.
     */
    private static String korean(RoomPermission p) { return switch (p) {
        case KICK -> "플레이어 킥"; case WARN -> "플레이어 경고"; case TEMP_BAN -> "기간제 밴";
        case PERMANENT_BAN -> "영구 밴"; case UNBAN -> "밴 해제"; case MUTE -> "채팅 뮤트";
        case WHITELIST -> "화이트리스트"; case CHANGE_GAME_MODE -> "게임 모드 변경"; case TELEPORT -> "순간이동";
        case CHANGE_WORLD -> "시간·날씨 변경"; case GIVE_ITEMS -> "아이템 지급";
        case SERVER_SETTINGS -> "서버 설정"; case MANAGE_STAFF -> "운영자 지정";
        case VANILLA_OP -> "바닐라 OP 관리"; case CLOSE_ROOM -> "방 닫기"; case DIRECTORY_VISIBILITY -> "공개 목록 설정";
        case VIEW_AUDIT -> "감사 기록 보기"; case MANAGE_ADDONS -> "전용 애드온 관리";
    }; }
}
