/*
 * Shows scanned addon files one at a time with their signature-check result, with buttons to step
 * through them, open the addon folder and rescan. The list is rescanned every time init runs and
 * when the rescan button is pressed; selected indexes into it and is clamped when drawn, because a
 * rescan can shrink the list without resetting the index.
 */
package dev.evmelin.client.gui;

import com.mojang.blaze3d.Blaze3D;

import dev.evmelin.addon.AddonManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class AddonScreen extends RelayScreen {
    private List<AddonManager.AddonStatus> addons = List.of();
    private int selected;

    public AddonScreen(Screen parent) { super(parent, Component.literal("EvmeLin 전용 애드온")); }

    @Override protected void init() {
        super.init();
        addons = AddonManager.get().scan();
        int centerX = this.width / 2, y = 65;
        addRenderableWidget(Button.builder(Component.literal("◀ 이전"), button -> cycle(-1)).bounds(centerX - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("다음 ▶"), button -> cycle(1)).bounds(centerX + 5, y, 150, 20).build());
        y += 28;
        addRenderableWidget(Button.builder(Component.literal("애드온 폴더 열기"),
                b -> Blaze3D.openPath(AddonManager.get().directory())).bounds(centerX - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("서명 다시 검사"),
                b -> addons = AddonManager.get().scan()).bounds(centerX + 5, y, 150, 20).build());
        y += 36;
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose()).bounds(centerX - 75, y, 150, 20).build());
    }

    /**
     * floorMod wraps both ways: with 3 addons, selected 0 and offset -1 gives 2; an empty list
     * leaves selected untouched.
     */
    private void cycle(int offset) { if (!addons.isEmpty()) selected = Math.floorMod(selected + offset, addons.size()); }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Component status;
        if (addons.isEmpty()) status = Component.literal("설치된 .rraddon 파일이 없습니다.");
        else {
            // With selected 4 after a rescan down to 2 addons, min(4, 1) shows index 1 instead of
            // throwing.
            AddonManager.AddonStatus addon = addons.get(Math.min(selected, addons.size() - 1));
            // The § codes colour the tag green for verified and red for blocked.
            status = Component.literal((addon.verified() ? "§a[서명 확인] " : "§c[차단] ")
                    + addon.displayName() + " — " + addon.message());
        }
        graphics.centeredText(this.font, status, this.width / 2, 42, 0xFFFFFFFF);
        graphics.centeredText(this.font, Component.literal("일반 JAR·Bukkit 플러그인은 이 화면에서 로드하지 않습니다."),
                this.width / 2, 165, 0xFFAAAAAA);
    }
}
