/*
 * Shows a fixed terms notice with agree and decline buttons. A button press or closing the screen
 * resolves the choice once. It restores the parent screen, then runs the matching callback, and
 * closing counts as declining.
 */
package dev.evmelin.client.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TermsAgreementScreen extends RelayScreen {
    private final Runnable onAgree;
    private final Runnable onDecline;
    /**
     * Guards decide so at most one callback ever runs, even if a close follows a button press.
     */
    private boolean decided;

    public TermsAgreementScreen(Screen parent, Component title, Runnable onAgree, Runnable onDecline) {
        super(parent, title);
        this.onAgree = onAgree;
        this.onDecline = onDecline;
    }

    @Override
    protected void init() {
        super.init();
        int center = width / 2;
        // The two 150-wide buttons sit side by side with a 10-pixel gap at y 151, below the notice
        // text drawn from y 55 to 132.
        addRenderableWidget(Button.builder(Component.literal("동의"), button -> decide(true))
                .bounds(center - 155, 151, 150, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("미동의"), button -> decide(false))
                .bounds(center + 5, 151, 150, 20)
                .build());
    }

    private void decide(boolean agreed) {
        if (decided) {
            return;
        }
        decided = true;
        // The parent is restored before the callback runs, so a callback that opens another screen
        // is not overridden afterwards.
        minecraft.gui.setScreen(parent);
        if (agreed) {
            onAgree.run();
        } else {
            onDecline.run();
        }
    }

    @Override
    public void onClose() {
        // Escape or any other close is treated as declining.
        decide(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int center = width / 2;
        graphics.centeredText(font, Component.literal("RelayRooms는 서버 내 분쟁·다툼 및 플레이어의 좋지 않은 행동에"), center, 55, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal("책임지지 않습니다. 방 개설자와 참가자는 이용·운영 책임을 직접 부담합니다."), center, 72, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal("동의해야 방을 열거나 접속할 수 있습니다."), center, 99, 0xFFFFCC55);
        graphics.centeredText(font, Component.literal("(사용자는 본 약관에 미동의할 권리가 있으며,"), center, 119, 0xFFCCCCCC);
        graphics.centeredText(font, Component.literal("미동의시 모드 사용에 제한이 있습니다.)"), center, 132, 0xFFCCCCCC);
    }
}
