/*
 * Checks the cases in which the directory refuses or limits a join: an emergency-locked room, a
 * full room, a one-time invite code used twice, an expired code, and a relay whose LAN port has
 * nothing listening. The tests use the fixture's open and lookup helpers, and they read refusals
 * from prepareJoin as the message of the exception it throws. After a room setting changes, the
 * test retries until the directory has taken it up.
 */
package dev.evmelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmelin.state.ChatFilterMode;
import dev.evmelin.state.RoomState;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class DirectoryRulesTest extends DirectoryFixture {
    @Test
    void lockedOrFullRoomIsNotJoined() throws Exception {
        host = new GameHost(world, "Host");
        RoomState state = RoomState.get();
        // The second flag locks the room, and the room opens with a limit of 2 so that the full
        // case needs only one guest.
        state.configureSafety(false, true, "", "", "생존", 24, false, 20, ChatFilterMode.BLOCK);
        // A real listening socket is needed as the LAN port so the relay has something to connect
        // the guest to.
        try (ServerSocket lan = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            lan.setSoTimeout(10_000);
            open("잠긴 방", 2, lan.getLocalPort());
            var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
            assertTrue(room.locked());
            assertEquals("방장이 긴급 잠금으로 새 입장을 막았습니다.",
                    assertThrows(Exception.class, () -> DirectoryClient.prepareJoin(room)).getMessage());

            state.configureSafety(false, false, "", "", "생존", 24, false, 20, ChatFilterMode.BLOCK);
            // The unlock reaches the directory only after updateRoomSettings, and asynchronously,
            // so prepareJoin is retried up to 100 times at 50 ms; if it never succeeds, port stays
            // -1 and the Socket below fails.
            DirectoryClient.updateRoomSettings(state);
            int port = -1;
            for (int i = 0; i < 100 && port < 0; i++) {
                try {
                    port = DirectoryClient.prepareJoin(room);
                } catch (Exception stillLocked) {
                    Thread.sleep(50);
                }
            }
            // The host plus the relayed guest make 2 of 2, so the next prepareJoin is refused as
            // full with that count in the message.
            try (Socket guest = new Socket(InetAddress.getLoopbackAddress(), port); Socket relayed = lan.accept()) {
                assertEquals("방이 가득 찼습니다 (2/2명).",
                        assertThrows(Exception.class, () -> DirectoryClient.prepareJoin(room)).getMessage());
            }
        }
    }

    @Test
    void usedOrExpiredInviteCodeIsRefused() throws Exception {
        host = new GameHost(world, "Host");
        // The seventh argument makes the invite code one-time, so the first lookup uses it up and
        // the second gets the used-code reason.
        RoomState.get().configureSafety(false, false, "", "", "생존", 24, true, 20, ChatFilterMode.BLOCK);
        open("일회용 초대 방", 8, 1);
        String code = DirectoryClient.inviteCode();
        assertEquals("일회용 초대 방", ((DirectoryClient.RoomEntry) lookup(code)).name());
        assertEquals("이미 사용된 일회용 초대 코드입니다.", lookup(code));

        RoomState.get().configureSafety(false, false, "", "", "생존", 24, false, 20, ChatFilterMode.BLOCK);
        open("초대 방", 8, 1);
        // The clock moves 25 hours, one past the 24-hour invite lifetime set above, so the current
        // code reads as expired.
        directory.advanceClock(25 * 3600);
        assertEquals("만료된 초대 코드입니다.", lookup(DirectoryClient.inviteCode()));
        // The first room's one-time code is no longer known at all after the second room opened.
        assertEquals("초대 코드를 찾을 수 없습니다.", lookup(code));
    }

    @Test
    void relayPeerWhoseLanPortIsClosedGetsClose() throws Exception {
        int closedPort;
        // The port is taken and then released, so nothing listens on it when the relay tries it.
        try (ServerSocket gone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        open("닫힌 포트 방", 8, closedPort);
        var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
        try (Socket guest = new Socket(InetAddress.getLoopbackAddress(), DirectoryClient.prepareJoin(room))) {
            guest.setSoTimeout(10_000);
            guest.getOutputStream().write("Guest\n".getBytes());
            // -1 means the relay closed the guest's connection because it could not reach the LAN
            // port.
            assertEquals(-1, guest.getInputStream().read());
        }
        // The failed guest is not counted, so only the host remains.
        assertEquals(1, ((DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode())).players());
    }
}
