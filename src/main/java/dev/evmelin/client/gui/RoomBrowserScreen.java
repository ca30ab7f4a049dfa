package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class RoomBrowserScreen extends RelayScreen {
    /**
     * A mutable copy of the caller's list, in the caller's order, so updatePing can replace
     * entries.
     */
    private final List<DirectoryClient.RoomEntry> rooms;
    /**
     * When blank, the status line shows the count of visible rooms instead.
     */
    private String message;
    private String searchQuery = "";
    private String inviteValue = "";
    private BroadcastFilter broadcastFilter = BroadcastFilter.ALL;
    /**
     * Kept across rebuilds and passed to the list so it can reselect the same room; filter and
     * search changes clear it.
     */
    private @Nullable String selectedRoomId;

    private Button connectButton;
    private Button reportButton;
    private Button hideButton;
    private EditBox searchBox;
    private EditBox inviteBox;
    private RoomSelectionList roomList;

    public RoomBrowserScreen(
            Screen parent,
            List<DirectoryClient.RoomEntry> rooms,
            String message
    ) {
        super(parent, Component.literal("EvmeLin 공개 방 목록"));
        this.rooms = new ArrayList<>(rooms);
        this.message = message;
    }

    @Override
    protected void init() {
        super.init();

        int center = width / 2;
        // Content width is clamped to 260..500: a 320-wide screen gives 280, a 1000-wide screen
        // gives 500, and a 200-wide screen still gives 260.
        int contentWidth = Math.min(500, Math.max(260, width - 40));
        int left = center - contentWidth / 2;

        // The remaining 200 pixels hold a 5 gap, the 55-wide search button, another 5 gap and the
        // 135-wide filter button: 300 + 5 + 55 + 5 + 135 = 500. Below a content width of 300, the
        // floor of 100 makes the row wider than the content width.
        int searchWidth = Math.max(100, contentWidth - 200);
        searchBox = new EditBox(
                font,
                left,
                38,
                searchWidth,
                20,
                Component.literal("방 이름 검색")
        );

        searchBox.setHint(Component.literal("방 이름 키워드"));
        searchBox.setMaxLength(64);
        searchBox.setValue(searchQuery);
        addRenderableWidget(searchBox);

        addRenderableWidget(
                Button.builder(
                                Component.literal("검색"),
                                button -> applySearch()
                        )
                        .bounds(left + searchWidth + 5, 38, 55, 20)
                        .build()
        );

        addRenderableWidget(
                Button.builder(
                                Component.literal(broadcastFilter.label),
                                button -> changeBroadcastFilter()
                        )
                        .bounds(left + searchWidth + 65, 38, 135, 20)
                        .build()
        );

        int listY = 63;
        // The 58 pixels below the list hold the action row at height − 52 and the invite row at
        // height − 28; the list is never shorter than 40.
        int listHeight = Math.max(40, height - listY - 58);
        roomList = new RoomSelectionList(this, minecraft, width, listHeight, listY);

        roomList.setRooms(visibleRooms(), selectedRoomId);
        addRenderableWidget(roomList);

        int actionY = height - 52;
        int gap = 4;
        // Five buttons share four 4-pixel gaps with integer division: content width 500 gives (500
        // − 16) / 5 = 96, so the row spans 496.
        int buttonWidth = (contentWidth - gap * 4) / 5;

        connectButton = Button.builder(
                        Component.literal("접속"),
                        button -> connectSelected()
                )
                .bounds(left, actionY, buttonWidth, 20)
                .build();

        addRenderableWidget(connectButton);
        // Refresh hands this screen's parent, not this screen, to DirectoryClient.openBrowser.
        addRenderableWidget(
                Button.builder(
                                Component.literal("새로고침"),
                                button -> DirectoryClient.openBrowser(parent)
                        )
                        .bounds(
                                left + buttonWidth + gap,
                                actionY,
                                buttonWidth,
                                20
                        )
                        .build()
        );

        reportButton = Button.builder(
                        Component.literal("신고"),
                        button -> reportSelected()
                )
                .bounds(
                        left + (buttonWidth + gap) * 2,
                        actionY,
                        buttonWidth,
                        20
                )
                .build();

        addRenderableWidget(reportButton);

        hideButton = Button.builder(
                        Component.literal("숨기기"),
                        button -> hideSelected()
                )
                .bounds(
                        left + (buttonWidth + gap) * 3,
                        actionY,
                        buttonWidth,
                        20
                )
                .build();

        addRenderableWidget(hideButton);
        addRenderableWidget(
                Button.builder(
                                CommonComponents.GUI_BACK,
                                button -> onClose()
                        )
                        .bounds(
                                left + (buttonWidth + gap) * 4,
                                actionY,
                                buttonWidth,
                                20
                        )
                        .build()
        );

        int inviteY = height - 28;
        // The invite button gets at most 150 pixels or a third of the content: 500 gives 150 and
        // 280 gives 93; the box takes the rest minus a 5 gap.
        int inviteButtonWidth = Math.min(150, contentWidth / 3);
        inviteBox = new EditBox(
                font,
                left,
                inviteY,
                contentWidth - inviteButtonWidth - 5,
                20,
                Component.literal("초대 코드")
        );

        inviteBox.setHint(Component.literal("초대 코드 입력"));
        inviteBox.setMaxLength(24);
        inviteBox.setValue(inviteValue);
        addRenderableWidget(inviteBox);

        addRenderableWidget(
                Button.builder(
                                Component.literal("초대 코드로 입장"),
                                button -> joinByInviteCode()
                        )
                        .bounds(
                                left + contentWidth - inviteButtonWidth,
                                inviteY,
                                inviteButtonWidth,
                                20
                        )
                        .build()
        );

        // Runs last so all three action buttons exist and reflect the selection the list restored.
        updateActionButtons();
    }

    private List<DirectoryClient.RoomEntry> visibleRooms() {
        // Stripping the query and lower-casing both sides with Locale.ROOT gives a
        // case-insensitive substring match that does not depend on the default locale; a blank
        // query keeps every room.
        String needle = searchQuery.strip().toLowerCase(Locale.ROOT);
        return rooms.stream()
                .filter(room -> needle.isEmpty()
                        || room.name().toLowerCase(Locale.ROOT).contains(needle))
                .filter(room -> !DirectoryClient.isRoomHidden(room.id()))
                .filter(room -> broadcastFilter.matches(room.broadcasterAllowed()))
                .toList();
    }

    private void applySearch() {
        captureInputs();
        // The selection is dropped because the selected room may not be in the new filtered list.
        selectedRoomId = null;
        rebuildWidgets();
    }

    private void changeBroadcastFilter() {
        captureInputs();
        broadcastFilter = broadcastFilter.next();
        selectedRoomId = null;
        rebuildWidgets();
    }

    void onRoomSelected(DirectoryClient.@Nullable RoomEntry room) {
        // A rebuild reselects the same room, which keeps the message that was set before it.
        if (room != null && !room.id().equals(selectedRoomId)) {
            message = "선택: " + room.name();
        }
        // A null room clears the selection, and the buttons below are recomputed from the list's
        // own selection.
        selectedRoomId = room == null ? null : room.id();

        updateActionButtons();
    }

    private void updateActionButtons() {
        DirectoryClient.RoomEntry room = roomList == null
                ? null
                : roomList.selectedRoom();

        boolean selected = room != null;
        if (connectButton != null) {
            // Joining needs an unlocked room with free space: 7 of 8 players allows it, 8 of 8
            // disables it; report and hide need only a selection.
            connectButton.active = selected
                    && !room.locked()
                    && room.players() < room.maxPlayers();
        }

        if (reportButton != null) {
            reportButton.active = selected;
        }

        if (hideButton != null) {
            hideButton.active = selected;
        }
    }

    void connectSelected() {
        DirectoryClient.RoomEntry room = roomList == null
                ? null
                : roomList.selectedRoom();

        // The same checks as the button state are repeated, so a call made while the button is
        // disabled still does nothing for a locked or full room.
        if (room == null
                || room.locked()
                || room.players() >= room.maxPlayers()) {
            return;
        }

        requestAgreement(room);
    }

    private void joinByInviteCode() {
        // The code is saved before the lookup so the rebuild after an error puts it back in the
        // box.
        inviteValue = inviteBox.getValue();
        message = "초대 코드로 방을 찾는 중...";

        DirectoryClient.lookupInviteCode(
                inviteValue,
                this::requestAgreement,
                error -> {
                    message = error;
                    rebuildWidgets();
                }
        );
    }

    private void requestAgreement(DirectoryClient.RoomEntry room) {
        // Accepting the terms opens the room-rules screen, and accepting that calls connect;
        // declining either screen only sets the status message. Both screens get this one as
        // parent.
        minecraft.gui.setScreen(new TermsAgreementScreen(
                this,
                Component.literal("서버 접속 전 이용 안내"),
                () -> minecraft.gui.setScreen(new RoomRulesAgreementScreen(
                        this,
                        room,
                        () -> connect(room),
                        () -> message = "공방 규칙에 미동의하여 접속하지 않았습니다."
                )),
                () -> message = "약관에 미동의하여 서버에 접속하지 않았습니다."
        ));
    }

    private void reportSelected() {
        DirectoryClient.RoomEntry room = roomList == null
                ? null
                : roomList.selectedRoom();

        if (room == null) {
            return;
        }

        minecraft.gui.setScreen(
                new ReportScreen(this, room.id(), "room", room.name())
        );
    }

    private void hideSelected() {
        DirectoryClient.RoomEntry room = roomList == null
                ? null
                : roomList.selectedRoom();

        if (room == null) {
            return;
        }

        // Hiding goes through DirectoryClient, and the rebuild below drops the room because
        // visibleRooms filters out hidden ids.
        DirectoryClient.hideRoom(room.id());
        message = room.name() + " 방을 내 목록에서 숨겼습니다.";
        selectedRoomId = null;
        captureInputs();
        rebuildWidgets();
    }

    private void connect(DirectoryClient.RoomEntry room) {
        try {
            // prepareJoin supplies a local port; an exception from it or from starting the
            // connection is caught and shown as the status message.
            int port = DirectoryClient.prepareJoin(room);
            String loopback = "127.0.0.1:" + port;

            ServerData data = new ServerData(
                    room.name(),
                    loopback,
                    ServerData.Type.OTHER
            );

            // The connection screen returns to this browser as its parent.
            ConnectScreen.startConnecting(
                    this,
                    minecraft,
                    ServerAddress.parseString(loopback),
                    data,
                    false,
                    null
            );
        } catch (Exception exception) {
            message = "방 연결 준비 실패: " + exception.getMessage();
            rebuildWidgets();
        }
    }

    /**
     * Only the first entry with a matching id is replaced; an unknown id is ignored. The list
     * entry is updated without a rebuild, so the search text and selection stay as they are.
     */
    public void updatePing(String roomId, long pingMillis) {
        for (int index = 0; index < rooms.size(); index++) {
            DirectoryClient.RoomEntry room = rooms.get(index);
            if (!room.id().equals(roomId)) {
                continue;
            }

            DirectoryClient.RoomEntry updated = room.withPing(pingMillis);
            rooms.set(index, updated);
            if (roomList != null) {
                roomList.updateRoom(updated);
            }

            return;
        }
    }

    /**
     * Both boxes are null before the first init, and the saved values are then kept.
     */
    private void captureInputs() {
        if (searchBox != null) {
            searchQuery = searchBox.getValue();
        }

        if (inviteBox != null) {
            inviteValue = inviteBox.getValue();
        }
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The count is recomputed through visibleRooms every frame.
        String status = message.isBlank()
                ? visibleRooms().size() + "개의 공개 방"
                : message;

        graphics.centeredText(
                font,
                Component.literal(status),
                width / 2,
                27,
                0xFFAAAAAA
        );
    }

    private enum BroadcastFilter {
        ALL("방송 필터: 전체"),
        ALLOWED("방송 허용만"),
        DISALLOWED("방송 비허용만");

        private final String label;

        BroadcastFilter(String label) {
            this.label = label;
        }

        private BroadcastFilter next() {
            // Steps ALL → ALLOWED → DISALLOWED and then back to ALL.
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * ALL accepts every room; the other two keep only rooms whose broadcast flag is true or
         * false respectively.
         */
        private boolean matches(boolean allowed) {
            return this == ALL
                    || (this == ALLOWED && allowed)
                    || (this == DISALLOWED && !allowed);
        }
    }
}
