/*
 * Adds EvmeLin buttons to client screens and ties room hosting to the singleplayer server's
 * lifecycle. Screen-init events put a management button on the pause screen and a room-list button
 * on the title and multiplayer screens. When an integrated server starts, a delayed prompt may
 * offer to reopen the room, and when it stops the hosted room is closed.
 */
package dev.evmelin.client;

import dev.evmelin.client.gui.OperatorDashboardScreen;
import dev.evmelin.client.gui.TermsAgreementScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;

public final class ClientBootstrap {
    static { ClientChatReceivedEvent.Player.BUS.addListener(PersonalBlockList::onChat); } private ClientBootstrap() {}

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        int width = screen.width;
        if (screen instanceof PauseScreen) {
            event.addListener(Button.builder(Component.literal("EvmeLin 관리"),
                    button -> Minecraft.getInstance().gui.setScreen(new OperatorDashboardScreen(screen)))
                    .bounds(width - 124, 8, 116, 20).build());
            return;
        }
        if (screen instanceof TitleScreen || screen instanceof JoinMultiplayerScreen) {
            event.addListener(Button.builder(Component.literal("EvmeLin 방 목록"),
                    button -> DirectoryClient.openBrowser(screen)).bounds(width - 164, 8, 156, 20).build());
        }
    }

    public static void onIntegratedServerStarted(MinecraftServer server) {
        if (!(server instanceof IntegratedServer integrated)) {
            return;
        }
        // The one-second wait runs on a virtual thread so the client thread is not blocked, and
        // the screen work is handed back to it through execute.
        Thread.ofVirtual().name("EvmeLin-AutoOpen").start(() -> {
            try { Thread.sleep(1000L); } catch (InterruptedException interruption) { Thread.currentThread().interrupt(); return; }
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.execute(() -> {
                // The identity check drops the prompt if the world was left or replaced during the
                // wait.
                if (minecraft.getSingleplayerServer() == integrated && RoomHostingController.shouldAutoOpen()) {
                    Screen parent = minecraft.gui.screen();
                    minecraft.gui.setScreen(new TermsAgreementScreen(parent, Component.literal("자동 방 재개 전 이용 안내"),
                            () -> RoomHostingController.autoOpen(integrated), () -> {}));
                }
            });
        });
    }

    public static void onIntegratedServerStopping(MinecraftServer server) {
        if (server instanceof IntegratedServer) {
            RoomHostingController.closeForWorldExit();
        }
    }
}
