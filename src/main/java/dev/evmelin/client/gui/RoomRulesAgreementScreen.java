/*
 * Shows a room's name and tag, the common rules and the host's extra rules with their version, and
 * asks the player to agree before joining. Leaving by either button or by onClose goes through
 * decide, which returns to the parent screen and runs exactly one of the two callbacks, at most
 * once.
 */
package dev.evmelin.client.gui;

import dev.evmelin.client.DirectoryClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RoomRulesAgreementScreen extends RelayScreen {
    private final DirectoryClient.RoomEntry room;
    private final Runnable onAgree;
    private final Runnable onDecline;
    /**
     * Set on the first decision so a later close or click cannot run a second callback.
     */
    private boolean decided;

    public RoomRulesAgreementScreen(Screen parent, DirectoryClient.RoomEntry room, Runnable onAgree, Runnable onDecline) {
        super(parent, Component.literal("공방 규칙 확인"));
        this.room = room;
        this.onAgree = onAgree;
        this.onDecline = onDecline;
    }

    @Override protected void init() {
        super.init();
        int center = width / 2;
        addRenderableWidget(Button.builder(Component.literal("규칙에 동의하고 입장"), b -> decide(true))
                .bounds(center - 155, 184, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("입장하지 않기"), b -> decide(false))
                .bounds(center + 5, 184, 150, 20).build());
    }

    private void decide(boolean agree) {
        if (decided) return;
        decided = true;
        // The parent is shown before the callback runs, so a screen the callback opens is not then
        // replaced by the parent.
        minecraft.gui.setScreen(parent);
        if (agree) onAgree.run(); else onDecline.run();
    }

    /**
     * Closing, for example with Escape, counts as declining.
     */
    @Override public void onClose() { decide(false); }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int center = width / 2;
        graphics.centeredText(font, Component.literal(room.name() + " · " + room.tag()), center, 38, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal("[EvmeLin 공통 규칙]"), center, 58, 0xFFFFCC55);
        graphics.centeredText(font, Component.literal("혐오·괴롭힘·협박·성적 접근·사기·개인정보 노출·불법행위를 금지합니다."), center, 74, 0xFFDDDDDD);
        graphics.centeredText(font, Component.literal("다른 이용자의 플레이를 고의로 방해하지 마세요."), center, 89, 0xFFDDDDDD);
        graphics.centeredText(font, Component.literal("[방장 추가 규칙 · 버전 " + room.rulesVersion() + "]"), center, 112, 0xFF55FFFF);
        // Host rules are drawn as at most two lines of 70 characters; for a 100-character text the
        // first line holds characters 0–69 and the second 70–99, and anything past 140 is not
        // drawn.
        String rules = room.rules().isBlank() ? "추가 규칙 없음" : room.rules();
        String first = rules.substring(0, Math.min(70, rules.length()));
        String second = rules.length() <= 70 ? "" : rules.substring(70, Math.min(140, rules.length()));
        graphics.centeredText(font, Component.literal(first), center, 130, 0xFFFFFFFF);
        // The second line is skipped when the rules fit in 70 characters or that part is only
        // whitespace.
        if (!second.isBlank()) graphics.centeredText(font, Component.literal(second), center, 145, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal("규칙이 변경되면 다시 동의를 요청합니다."), center, 165, 0xFFAAAAAA);
    }
}
