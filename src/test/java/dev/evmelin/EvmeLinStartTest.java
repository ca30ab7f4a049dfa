/*
 * Starts a game host on a temporary world and drives it with typed lines, checking the host's room
 * status and that the EvmeLin buttons appear on the pause, title and multiplayer screens.
 */
package dev.evmelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameHost;

class EvmeLinStartTest {
    @TempDir Path world;

    @Test
    void hostAsksRoomStatus() {
        GameHost host = new GameHost(world, "Host");
        try {
            assertTrue(host.run("/room status").contains("[Host] EvmeLin 역할: OWNER | 중지됨"));
        } finally {
            host.stop();
        }
    }

    @Test
    void pauseTitleAndMultiplayerScreensGetTheirButtons() {
        GameHost host = new GameHost(world, "Host");
        // "esc" opens the pause screen, whose first button leads to the operator dashboard.
        host.run("esc");
        assertTrue(host.run("show").contains("0: [버튼] EvmeLin 관리"));
        host.run("click 0");
        assertTrue(host.run("show").contains("EvmeLin 통합 운영자 패널 (OperatorDashboardScreen)"));
        // After the stop, the title screen shows the room-list button at index 1, while click 0
        // reaches the multiplayer screen, which has it at index 0.
        host.stop();
        assertTrue(host.run("show").contains("1: [버튼] EvmeLin 방 목록"));
        host.run("click 0");
        assertTrue(host.run("show").contains("(JoinMultiplayerScreen) ==\n0: [버튼] EvmeLin 방 목록"));
        host.run("click 0");
        // The browser opens only once the room request completes, so the screen is polled for it.
        assertTrue(Hosts.until(host, "show", "(RoomBrowserScreen)").contains("(RoomBrowserScreen)"));
    }
}
