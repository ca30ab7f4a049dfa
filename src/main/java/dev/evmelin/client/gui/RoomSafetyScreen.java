/*
 * Edits the room's listing and safety settings: public listing, emergency lock, tag, chat filter,
 * invite lifetime, one-time invites, newcomer protection, description and host rules. Values are
 * read from RoomState once into fields. Each option button captures the typed text, changes its
 * field and rebuilds all widgets so the labels update. save checks the description and rules
 * through SafetyText when the room is listed, writes every field to RoomState, passes the state to
 * DirectoryClient and returns to the parent.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;
import dev.evmelin.safety.SafetyText;
import dev.evmelin.state.ChatFilterMode;
import dev.evmelin.state.RoomState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RoomSafetyScreen extends RelayScreen {
    private static final String[] TAGS = {"생존", "건축", "PvP", "친목", "초보 환영"};
    /**
     * Invite lifetimes in hours; ttlLabel shows values under 24 in hours and larger ones in whole
     * days.
     */
    private static final int[] TTLS = {1, 6, 24, 72, 168};
    /**
     * Newcomer protection durations in seconds.
     */
    private static final int[] PROTECTION = {0, 10, 20, 30};
    private boolean listed;
    private boolean locked;
    private boolean oneTime;
    private int tagIndex;
    private int ttlIndex;
    private int protectionIndex;
    private ChatFilterMode filterMode;
    private EditBox description;
    private EditBox rules;
    private String cachedDescription;
    private String cachedRules;
    /**
     * Set after the first load so later init calls, from rebuildWidgets or a resize, keep unsaved
     * edits instead of reloading RoomState.
     */
    private boolean loaded;
    private String message = "공개 목록은 Minecraft 플레이 참가자 모집에만 사용할 수 있습니다.";

    public RoomSafetyScreen(Screen parent) { super(parent, Component.literal("공방 안전·규칙 설정")); }

    @Override protected void init() {
        super.init();
        RoomState state = RoomState.get();
        // No widgets are added in this case, so description and rules stay null and save cannot be
        // reached.
        if (state == null) {
            message = "싱글플레이 월드 안에서 설정할 수 있습니다.";
            return;
        }
        if (!loaded) {
            listed = state.publicListed();
            locked = state.emergencyLocked();
            oneTime = state.oneTimeInvite();
            filterMode = state.chatFilterMode();
            // indexOf returns 0 for a stored value that is not in the list, so such a value shows
            // as the first option.
            tagIndex = indexOf(TAGS, state.roomTag());
            ttlIndex = indexOf(TTLS, state.inviteTtlHours());
            protectionIndex = indexOf(PROTECTION, state.newcomerProtectionSeconds());
            cachedDescription = state.roomDescription();
            cachedRules = state.customRules();
            loaded = true;
        }
        int center = width / 2;
        description = new EditBox(font, center - 190, 38, 380, 20, Component.literal("방 설명"));
        description.setHint(Component.literal("방 설명 (외부 링크·연락처 금지)"));
        description.setMaxLength(120); description.setValue(cachedDescription); addRenderableWidget(description);
        rules = new EditBox(font, center - 190, 63, 380, 20, Component.literal("방장 추가 규칙"));
        rules.setHint(Component.literal("방장 추가 규칙 (최대 240자)"));
        rules.setMaxLength(240); rules.setValue(cachedRules); addRenderableWidget(rules);

        int left = center - 190;
        int right = center + 5;
        int y = 89;
        // Every option button calls capture before rebuildWidgets, otherwise text typed but not
        // saved would be lost when the boxes are recreated.
        addRenderableWidget(Button.builder(Component.literal(listedText()), b -> { capture(); listed = !listed; rebuildWidgets(); })
                .bounds(left, y, 185, 20).build());
        addRenderableWidget(Button.builder(Component.literal(lockText()), b -> { capture(); locked = !locked; rebuildWidgets(); })
                .bounds(right, y, 185, 20).build());
        y += 24;
        // Options cycle with modulo; the last tag at index 4 wraps back to index 0.
        addRenderableWidget(Button.builder(Component.literal("분위기: " + TAGS[tagIndex]), b -> { capture(); tagIndex = (tagIndex + 1) % TAGS.length; rebuildWidgets(); })
                .bounds(left, y, 185, 20).build());
        addRenderableWidget(Button.builder(Component.literal("채팅 필터: " + filterMode.label()), b -> { capture(); filterMode = filterMode.next(); rebuildWidgets(); })
                .bounds(right, y, 185, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("초대 만료: " + ttlLabel()), b -> { capture(); ttlIndex = (ttlIndex + 1) % TTLS.length; rebuildWidgets(); })
                .bounds(left, y, 185, 20).build());
        addRenderableWidget(Button.builder(Component.literal("1회용 초대: " + (oneTime ? "켜짐" : "꺼짐")), b -> { capture(); oneTime = !oneTime; rebuildWidgets(); })
                .bounds(right, y, 185, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.literal("신규 입장 보호: " + PROTECTION[protectionIndex] + "초"), b -> { capture(); protectionIndex = (protectionIndex + 1) % PROTECTION.length; rebuildWidgets(); })
                .bounds(left, y, 185, 20).build());
        addRenderableWidget(Button.builder(Component.literal("저장하고 돌아가기"), b -> save())
                .bounds(right, y, 185, 20).build());
    }

    // Keeps typed text across rebuildWidgets(), which recreates the edit boxes.
    private void capture() {
        // Both boxes are null before the first init, so the cached text is kept as loaded.
        if (description != null) cachedDescription = description.getValue();
        if (rules != null) cachedRules = rules.getValue();
    }

    private void save() {
        RoomState state = RoomState.get();
        if (state == null) return;
        SafetyText.Check descriptionCheck = SafetyText.publicMetadata(description.getValue());
        SafetyText.Check rulesCheck = SafetyText.publicMetadata(rules.getValue());
        // The text checks block saving only when the room is listed, and when both fail the
        // description's reason is shown.
        if (listed && (!descriptionCheck.allowed() || !rulesCheck.allowed())) {
            message = descriptionCheck.allowed() ? rulesCheck.reason() : descriptionCheck.reason();
            return;
        }
        state.configureSafety(listed, locked, description.getValue(), rules.getValue(), TAGS[tagIndex],
                TTLS[ttlIndex], oneTime, PROTECTION[protectionIndex], filterMode);
        // Called after RoomState is updated so DirectoryClient receives the new settings.
        DirectoryClient.updateRoomSettings(state);
        minecraft.gui.setScreen(parent);
    }

    private String listedText() { return "공개 목록: " + (listed ? "표시" : "초대 전용"); }
    private String lockText() { return "긴급 잠금: " + (locked ? "새 입장 차단" : "해제"); }
    /**
     * For example 6 shows in hours, while 72 shows as 3 days and 168 as 7 days.
     */
    private String ttlLabel() { return TTLS[ttlIndex] < 24 ? TTLS[ttlIndex] + "시간" : (TTLS[ttlIndex] / 24) + "일"; }

    private static int indexOf(String[] values, String value) {
        for (int index = 0; index < values.length; index++) if (values[index].equals(value)) return index;
        return 0;
    }
    private static int indexOf(int[] values, int value) {
        for (int index = 0; index < values.length; index++) if (values[index] == value) return index;
        return 0;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, Component.literal(message), width / 2, 190, 0xFFCCCCCC);
        graphics.centeredText(font, Component.literal("공개 설정을 끄면 방 목록에서는 숨겨지고 초대 코드로만 입장할 수 있습니다."), width / 2, 207, 0xFFAAAAAA);
    }
}
