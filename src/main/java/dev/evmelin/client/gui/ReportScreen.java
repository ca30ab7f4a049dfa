/*
 * Collects a report on one target, a room or a player as `targetType` says: a category cycled from
 * a fixed list and a description of up to 240 characters. Submitting passes both to
 * DirectoryClient.report with a callback that shows the result as the status line. Changing the
 * category and receiving a result both rebuild the widgets, so the box text is first copied into
 * `cachedDetail` and init puts it back into the new box.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ReportScreen extends RelayScreen {
    /**
     * The chosen entry's text is what is sent as the category; `category` indexes this array and
     * starts at 0.
     */
    private static final String[] CATEGORIES = {
            "괴롭힘",
            "혐오 표현",
            "스팸·광고",
            "사기",
            "개인정보 노출",
            "성적 콘텐츠",
            "불법행위",
            "기타"
    };

    private final String roomId;
    private final String targetType;
    private final String target;
    private int category;
    private EditBox detail;
    /**
     * Holds the description across rebuilds, since init creates a fresh EditBox each time.
     */
    private String cachedDetail = "";
    /**
     * Status line under the buttons: replaced by the sending notice on submit and then by whatever
     * text the report callback returns.
     */
    private String message =
            "신고는 자동 밴이 아니라 검토 자료로 누적됩니다.";

    public ReportScreen(
            Screen parent,
            String roomId,
            String targetType,
            String target
    ) {
        super(parent, Component.literal("EvmeLin 신고"));
        this.roomId = roomId;
        this.targetType = targetType;
        this.target = target;
    }

    @Override
    protected void init() {
        super.init();

        int center = width / 2;
        // The label is fixed when the button is built, so a category change only shows after the
        // rebuild in cycleCategory.
        addRenderableWidget(
                Button.builder(
                                Component.literal(
                                        "신고 분류: " + CATEGORIES[category]
                                ),
                                button -> cycleCategory()
                        )
                        .bounds(center - 150, 66, 300, 20)
                        .build()
        );

        detail = new EditBox(
                font,
                center - 150,
                94,
                300,
                20,
                Component.literal("신고 설명")
        );

        detail.setHint(
                Component.literal("상황을 간단히 설명하세요 (최대 240자)")
        );

        detail.setMaxLength(240);
        detail.setValue(cachedDetail);
        addRenderableWidget(detail);

        addRenderableWidget(
                Button.builder(
                                Component.literal("신고 제출"),
                                button -> submit()
                        )
                        .bounds(center - 150, 124, 145, 20)
                        .build()
        );

        addRenderableWidget(
                Button.builder(
                                CommonComponents.GUI_BACK,
                                button -> onClose()
                        )
                        .bounds(center + 5, 124, 145, 20)
                        .build()
        );
    }

    private void cycleCategory() {
        // Before the first init the box does not exist yet, and the cached text is kept.
        cachedDetail = detail == null ? cachedDetail : detail.getValue();
        // Wraps after the last entry: index 7 of 8 becomes (7 + 1) % 8 = 0.
        category = (category + 1) % CATEGORIES.length;
        rebuildWidgets();
    }

    private void submit() {
        // The box text is cached here so the rebuild in the callback puts it back unchanged.
        cachedDetail = detail.getValue();
        message = "신고를 전송하는 중...";

        DirectoryClient.report(
                roomId,
                targetType,
                target,
                CATEGORIES[category],
                cachedDetail,
                result -> {
                    message = result;
                    // Rebuilding runs init again, which reloads the description from
                    // `cachedDetail`.
                    rebuildWidgets();
                }
        );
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

        // `target` is the display name given by the caller, e.g. a room name or a player name.
        graphics.centeredText(
                font,
                Component.literal("대상: " + target),
                width / 2,
                40,
                0xFFFFFFFF
        );

        graphics.centeredText(
                font,
                Component.literal(message),
                width / 2,
                154,
                0xFFCCCCCC
        );

        graphics.centeredText(
                font,
                Component.literal(
                        "허위·보복 신고를 반복하면 신고 기능이 제한될 수 있습니다."
                ),
                width / 2,
                171,
                0xFFFFCC55
        );
    }
}
