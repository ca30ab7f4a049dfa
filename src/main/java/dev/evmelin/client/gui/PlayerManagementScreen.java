/*
 * Runs a moderation panel around one target name. init reads the names of players listed on the
 * current connection, sorts them and puts the selected one in the edit box, and the arrow buttons
 * step through them. Each command button fills its pattern with the trimmed box text and sends it
 * as a command through the local player's connection. The personal-block button maps the name back
 * to an online player's UUID, and the report button passes the name and the active room id to
 * ReportScreen. Only `selected` lasts across rebuilds: init refills the list and sets the box
 * again, which drops any name typed while players are listed.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;
import dev.evmelin.client.PersonalBlockList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class PlayerManagementScreen extends RelayScreen {
    /**
     * Refilled on every init from the connection's player list and left empty when there is no
     * connection, so its size is what the header line reports.
     */
    private final List<String> online = new ArrayList<>();
    /**
     * Index into `online`, kept between init calls; it is out of range when the list shrank, e.g.
     * index 4 after five players drop to three.
     */
    private int selected;
    private EditBox target;

    public PlayerManagementScreen(Screen parent) {
        super(parent, Component.literal("플레이어·운영자 관리"));
    }

    @Override
    protected void init() {
        super.init();
        online.clear();

        if (minecraft.getConnection() != null) {
            // Natural String order is case-sensitive, so upper-case names sort before lower-case
            // ones: "Zed" comes before "alex".
            online.addAll(minecraft.getConnection().getOnlinePlayers().stream()
                    .map(PlayerInfo::getProfile)
                    .map(profile -> profile.name())
                    .sorted(Comparator.naturalOrder())
                    .toList());
        }

        // With no online players the index is left as it is; cycle and the setValue below both
        // skip an empty list.
        if (!online.isEmpty() && (selected < 0 || selected >= online.size())) {
            selected = 0;
        }

        int center = width / 2;
        target = new EditBox(
                font,
                center - 100,
                43,
                200,
                20,
                Component.literal("대상 플레이어")
        );
        target.setHint(Component.literal("플레이어 이름 (오프라인도 가능)"));

        if (!online.isEmpty()) {
            target.setValue(online.get(selected));
        }

        addRenderableWidget(target);

        addRenderableWidget(
                Button.builder(Component.literal("◀"), button -> cycle(-1))
                        .bounds(center - 150, 43, 42, 20)
                        .build()
        );

        addRenderableWidget(
                Button.builder(Component.literal("▶"), button -> cycle(1))
                        .bounds(center + 108, 43, 42, 20)
                        .build()
        );

        // Three 125-wide columns at center−195, center−62 and center+71 leave 8-pixel gaps and
        // span 390 pixels centred on the screen; each row is 22 down, a 20-high button plus 2
        // pixels.
        int left = center - 195;
        int middle = center - 62;
        int right = center + 71;
        int y = 70;
        action(
                left,
                y,
                "킥",
                "room kick %s 운영자에 의해 퇴장했습니다"
        );

        action(
                middle,
                y,
                "경고",
                "room warn %s 공방 규칙을 지켜 주세요"
        );

        // The two ban buttons send the same command and differ only in the number after the name:
        // 10 here and 0 for the permanent one.
        action(
                right,
                y,
                "10분 밴",
                "room ban %s 10 운영자에 의해 차단되었습니다"
        );

        y += 22;
        action(
                left,
                y,
                "영구 밴",
                "room ban %s 0 운영자에 의해 차단되었습니다"
        );

        action(
                middle,
                y,
                "밴 해제",
                "room unban %s"
        );

        action(
                right,
                y,
                "10분 뮤트",
                "room mute %s 10"
        );

        y += 22;
        action(
                left,
                y,
                "화이트리스트 +",
                "room whitelist add %s"
        );

        action(
                middle,
                y,
                "화이트리스트 −",
                "room whitelist remove %s"
        );

        action(
                right,
                y,
                "OP 부여",
                "room op %s"
        );

        y += 22;
        action(
                left,
                y,
                "OP 해제",
                "room deop %s"
        );

        action(
                middle,
                y,
                "관리자 지정",
                "room role %s ADMIN"
        );

        action(
                right,
                y,
                "운영자 지정",
                "room role %s MODERATOR"
        );

        y += 22;
        action(
                left,
                y,
                "도우미 지정",
                "room role %s HELPER"
        );

        action(
                middle,
                y,
                "일반 플레이어",
                "room role %s PLAYER"
        );

        // This button fills the right column of the fifth row and sends no command; it only
        // changes the client-side block list.
        addRenderableWidget(
                Button.builder(
                                Component.literal("개인 차단/해제"),
                                button -> togglePersonalBlock()
                        )
                        .bounds(right, y, 125, 20)
                        .build()
        );

        y += 22;
        addRenderableWidget(
                Button.builder(
                                Component.literal("선택 플레이어 신고"),
                                button -> reportPlayer()
                        )
                        .bounds(left, y, 125, 20)
                        .build()
        );

        // The chat-ID report does not use the target box; it opens its own screen with this one as
        // parent.
        addRenderableWidget(
                Button.builder(
                                Component.literal("채팅 ID 신고"),
                                button -> minecraft.gui.setScreen(
                                        new ChatReportScreen(this)
                                )
                        )
                        .bounds(middle, y, 125, 20)
                        .build()
        );

        addRenderableWidget(
                Button.builder(
                                CommonComponents.GUI_BACK,
                                button -> onClose()
                        )
                        .bounds(right, y, 125, 20)
                        .build()
        );
    }

    private void cycle(int delta) {
        if (online.isEmpty()) {
            return;
        }

        // floorMod wraps in both directions: with 4 names, index 0 and delta −1 gives 3, the last
        // name, and index 3 and delta +1 gives 0.
        selected = Math.floorMod(selected + delta, online.size());
        target.setValue(online.get(selected));
    }

    /**
     * Each button holds only its pattern; the name is read when the button is clicked, so edits to
     * the box after init are used.
     */
    private void action(
            int x,
            int y,
            String label,
            String command
    ) {
        addRenderableWidget(
                Button.builder(
                                Component.literal(label),
                                button -> run(command)
                        )
                        .bounds(x, y, 125, 20)
                        .build()
        );
    }

    private void run(String pattern) {
        String name = target.getValue().trim();

        // The name must be 1 to 16 ASCII letters, digits or underscores, so the filled command
        // holds exactly one name word; anything else, including an empty box, sends nothing and
        // shows no message.
        if (!name.matches("[A-Za-z0-9_]{1,16}")
                || minecraft.player == null) {
            return;
        }

        // For example, the name "Steve" turns "room unban %s" into "room unban Steve".
        minecraft.player.connection.sendCommand(
                pattern.formatted(name)
        );
    }

    private void togglePersonalBlock() {
        // Only names in the current player list resolve; an offline name yields null and the click
        // does nothing.
        UUID uuid = selectedUuid();

        if (uuid == null) {
            return;
        }

        // The returned flag is the new state: true picks the hidden-chat message, false the
        // unblocked one.
        boolean blocked = PersonalBlockList.toggle(uuid);
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(
                    Component.literal(
                            blocked
                                    ? "§e선택한 플레이어의 채팅을 개인적으로 숨깁니다."
                                    : "§a개인 차단을 해제했습니다."
                    )
            );
        }
    }

    private void reportPlayer() {
        String room = DirectoryClient.activeRoomId();
        String name = target.getValue().trim();

        // Nothing opens when there is no active room id or the box is blank; unlike run, the name
        // is not checked against the name pattern.
        if (room.isBlank() || name.isBlank()) {
            return;
        }

        minecraft.gui.setScreen(
                new ReportScreen(this, room, "player", name)
        );
    }

    private UUID selectedUuid() {
        if (minecraft.getConnection() == null) {
            return null;
        }

        String name = target.getValue().trim();
        // Matching ignores case and takes the first listed profile whose name matches.
        return minecraft.getConnection().getOnlinePlayers().stream()
                .map(PlayerInfo::getProfile)
                .filter(profile -> profile.name().equalsIgnoreCase(name))
                .map(profile -> profile.id())
                .findFirst()
                .orElse(null);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        super.extractRenderState(
                graphics,
                mouseX,
                mouseY,
                partialTick
        );

        // The count is the size of the list gathered at the last init, not a live count.
        String label = online.isEmpty()
                ? "온라인 플레이어 없음 — 이름을 직접 입력하세요"
                : "온라인 " + online.size() + "명 — 화살표로 선택하거나 직접 입력";

        graphics.centeredText(
                font,
                Component.literal(label),
                width / 2,
                30,
                0xFFAAAAAA
        );
    }
}
