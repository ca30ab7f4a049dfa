/*
 * Runs the directory client end to end against the local directory server that DirectoryFixture
 * starts for each test: opening and closing a room from the host's screens, auto-opening after the
 * player agrees, reporting from the browser, and joining through the relay. Each test drives a
 * GameHost with text commands such as "click n", "show" and "wait ms", then checks both what the
 * screens print and what the directory returns to lookups. The directory applies changes
 * asynchronously, so checks that follow a change poll a bounded number of times. Guests are raw
 * sockets on the port that prepareJoin returns, and a virtual thread copies their replies into a
 * StringBuffer.
 */
package dev.evmelin.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmelin.Hosts;
import dev.evmelin.state.ChatFilterMode;
import dev.evmelin.state.RoomState;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;

import org.junit.jupiter.api.Test;

import standin.GameHost;

class DirectoryJobsTest extends DirectoryFixture {
    @Test
    void openAndCloseRoom() throws Exception {
        host = new GameHost(world, "Host");
        host.run("esc");
        host.run("click 0");
        host.run("click 0");
        host.run("click 2");
        host.run("click 6");
        host.run("click 0");
        // The click path opens the room, and Hosts.until keeps running "show" until the prefix
        // appears; the returned screen text is then checked for the same code in the message and
        // on the copy button.
        String shown = Hosts.until(host, "show", "방을 열었습니다. 초대 코드: ");
        String code = DirectoryClient.inviteCode();
        assertTrue(shown.contains("방을 열었습니다. 초대 코드: " + code) && shown.contains("8: [버튼] 초대 코드 복사: " + code));
        assertTrue(host.run("/room status").contains("온라인 · 내장 중계 연결됨"));
        // A successful lookup hands back a RoomEntry and a refusal hands back the reason string,
        // so this cast throws if the directory refused; 12 rather than the 8 seen elsewhere shows
        // that the clicks above changed the player limit.
        assertEquals(12, ((DirectoryClient.RoomEntry) lookup(code)).maxPlayers());
        host.run("click 4");
        boolean broadcasters = false;
        // The directory takes up the broadcaster setting from click 4 after a delay, so the lookup
        // is repeated up to 100 times, and each lookup may itself wait up to ten seconds.
        for (int i = 0; i < 100 && !broadcasters; i++) broadcasters = ((DirectoryClient.RoomEntry) lookup(code)).broadcasterAllowed();
        assertTrue(broadcasters);

        // Closing clears the invite code to "" and turns auto-open off, so the next world load
        // does not reopen the room.
        host.run("click 7");
        assertTrue(host.run("show").contains("방을 닫았습니다."));
        assertEquals("", DirectoryClient.inviteCode());
        assertTrue(host.run("/room status").contains("중지됨"));
        assertFalse(RoomState.get().autoOpenEnabled());
        Object answer = lookup(code);
        // The directory may still list the closed room for a while, so the lookup repeats until
        // the answer is no longer a RoomEntry.
        for (int i = 0; i < 100 && answer instanceof DirectoryClient.RoomEntry; i++) answer = lookup(code);
        assertEquals("초대 코드를 찾을 수 없습니다.", answer);
    }

    @Test
    void autoOpenAfterAgreeingAndUnlistOnLeaving() throws Exception {
        Files.createDirectories(world.resolve("evmelin"));
        // state.json is written before the host starts, so the world loads with auto-open on and a
        // room name, and the terms prompt appears before anything is published.
        Files.writeString(world.resolve("evmelin/state.json"), "{\"autoOpenEnabled\": true, \"roomName\": \"자동 방\"}");
        host = new GameHost(world, "Host");
        assertTrue(Hosts.until(host, "show", "자동 방 재개 전 이용 안내").contains("0: [버튼] 동의"));
        host.run("click 0");
        // roomId stays blank until the directory answers the open; 200 waits of 50 ms give it ten
        // seconds.
        for (int i = 0; i < 200 && DirectoryClient.roomId().isBlank(); i++) host.run("wait 50");
        String code = DirectoryClient.inviteCode();
        assertEquals("자동 방", ((DirectoryClient.RoomEntry) lookup(code)).name());

        host.stop();
        // Leaving the world clears roomId at once; host is set to null so the fixture's stopAll
        // does not stop it a second time.
        host = null;
        assertEquals("", DirectoryClient.roomId());
        Object answer = lookup(code);
        for (int i = 0; i < 100 && answer instanceof DirectoryClient.RoomEntry; i++) answer = lookup(code);
        assertEquals("초대 코드를 찾을 수 없습니다.", answer);
    }

    @Test
    void reportFromTheBrowserReachesTheDirectory() throws Exception {
        host = new GameHost(world, "Host");
        // The arguments run listed, locked, description, custom rules, tag, invite hours, one-time
        // invite, newcomer seconds and chat filter; listed is true here so the room appears in the
        // browser.
        RoomState.get().configureSafety(true, false, "", "", "생존", 24, false, 20, ChatFilterMode.BLOCK);
        // LAN port 1 only fills the argument; this test never connects through it.
        assertTrue(open("신고할 방", 8, 1).startsWith("방을 열었습니다."));
        DirectoryClient.openBrowser(null);
        Hosts.until(host, "show", "신고할 방");
        host.run("select 0");
        host.run("click 6");
        host.run("click 0");
        host.run("type 1 욕설을 반복합니다");
        host.run("click 2");
        // The confirmation also shows the category that the report screen sent to the directory.
        assertTrue(Hosts.until(host, "show", "신고가 접수되었습니다.").contains("신고 분류: 혐오 표현"));
    }

    @Test
    void findAndJoinThroughTheRelay() throws Exception {
        host = new GameHost(world, "Host");
        RoomState.get().configureSafety(true, false, "같이 놀아요", "", "생존", 24, false, 20, ChatFilterMode.BLOCK);
        openRoomByHand();

        DirectoryClient.openBrowser(null);
        // The host itself counts as a player, which gives 1/8 under the default name.
        assertTrue(Hosts.until(host, "show", "같이 놀아요").contains("싱글플레이 방 | 1/8"));
        // The ping is measured after the row appears, so the narration is polled until it shows
        // milliseconds, and the row is passed as the failure message.
        for (int i = 0; i < 200 && !firstRow().contains("밀리초"); i++) host.run("wait 50");
        assertTrue(firstRow().contains("핑 "), firstRow());

        var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
        StringBuffer received = new StringBuffer();
        // The first line sent is the guest's name and the second a command, whose reply shows the
        // role the guest was given.
        try (Socket guest = connect(DirectoryClient.prepareJoin(room), "Guest\n/room status\n", received)) {
            waitFor(received, "EvmeLin 역할: PLAYER", 1);
            assertTrue(received.toString().contains("EvmeLin 역할: PLAYER | 온라인"), received.toString());
        }
        // Joining through prepareJoin makes this room the client's active room.
        assertEquals(room.id(), DirectoryClient.activeRoomId());
        assertTrue(host.run("/room audit").contains("\"action\":\"login\",\"target\":\"Guest\""));
    }

    @Test
    void relayEndingLogsTheGuestOutAndIsShown() throws Exception {
        host = new GameHost(world, "Host");
        openRoomByHand();
        var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
        StringBuffer received = new StringBuffer();
        try (Socket guest = connect(DirectoryClient.prepareJoin(room), "Guest\n/room status\n", received)) {
            assertEquals(1, waitFor(received, "EvmeLin 역할: PLAYER", 1));
            // Stopping the directory ends the relay, and the host must log the guest out and stop
            // showing itself as online.
            directory.stop();
            assertTrue(Hosts.until(host, "/room audit", "\"action\":\"logout\",\"target\":\"Guest\"")
                    .contains("\"action\":\"logout\",\"target\":\"Guest\""));
            assertFalse(host.run("/room status").contains("온라인"));
        }
    }

    @Test
    void hostRelayCarriesABurstWhole() throws Exception {
        // 8 << 20 is 8,388,608 bytes, and the fixed seed 7 gives the same bytes on every run.
        byte[] burst = new byte[8 << 20];
        new Random(7).nextBytes(burst);
        // This ServerSocket acts as the game's LAN port; a backlog of 1 covers the single relayed
        // connection, and the timeout keeps accept from hanging past ten seconds.
        try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            game.setSoTimeout(10_000);
            assertTrue(open("큰 방", 8, game.getLocalPort()).startsWith("방을 열었습니다."));
            var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
            // The guest connects first and the relay then dials the LAN port, which game.accept
            // picks up.
            try (Socket guest = new Socket(InetAddress.getLoopbackAddress(), DirectoryClient.prepareJoin(room));
                    Socket peer = game.accept()) {
                // 8 MiB is larger than the socket buffers, so writing on the test thread before
                // reading would block; a separate writer lets both ends move.
                Thread.ofVirtual().start(() -> {
                    try {
                        peer.getOutputStream().write(burst);
                    } catch (IOException closed) {
                        // The test ended first.
                    }
                });
                guest.setSoTimeout(10_000);
                // readNBytes blocks until all the bytes arrive or the stream ends, so equality
                // shows the relay dropped and reordered nothing.
                assertArrayEquals(burst, guest.getInputStream().readNBytes(burst.length));
            }
        }
    }

    @Test
    void aNewJoinTunnelOutlivesTheOneItReplaces() throws Exception {
        host = new GameHost(world, "Host");
        openRoomByHand();
        var room = (DirectoryClient.RoomEntry) lookup(DirectoryClient.inviteCode());
        // This first tunnel is never used; each later prepareJoin replaces the one before it.
        DirectoryClient.prepareJoin(room);
        StringBuffer first = new StringBuffer();
        StringBuffer second = new StringBuffer();
        try (Socket guest = connect(DirectoryClient.prepareJoin(room), "Guest\n/room status\n", first)) {
            assertEquals(1, waitFor(first, "EvmeLin 역할: PLAYER", 1));
            // The second guest joins while the first connection is still open, so the replaced
            // tunnel's connection and the new one work at the same time.
            try (Socket again = connect(DirectoryClient.prepareJoin(room), "Gina\n/room status\n", second)) {
                assertEquals(1, waitFor(second, "EvmeLin 역할: PLAYER", 1));
            }
        }
    }

    /** Opens the room from the room control screen, which publishes the world on a LAN port first. */
    private void openRoomByHand() {
        host.run("esc");
        host.run("click 0");
        host.run("click 0");
        host.run("click 6");
        host.run("click 0");
        Hosts.until(host, "show", "방을 열었습니다.");
    }

    /** Runs the host until the text has come the given number of times, for at most ten seconds; the count. */
    private int waitFor(StringBuffer received, String text, int times) {
        int count = 0;
        // The text is used as a regex, and the limit of -1 keeps trailing empty parts, so parts
        // minus one counts matches: "aXbX" split on "X" gives three parts and a count of 2. The
        // assignment inside the condition makes the returned count come from the last check.
        for (int i = 0; i < 200 && (count = received.toString().split(text, -1).length - 1) < times; i++) {
            host.run("wait 50");
        }
        return count;
    }

    /** Connects a game to the join tunnel's port and sends the lines; what comes back lands in received. */
    private static Socket connect(int port, String lines, StringBuffer received) throws IOException {
        Socket guest = new Socket(InetAddress.getLoopbackAddress(), port);
        // The lines go out at once, before the reader starts, because the host reads the name from
        // the first line.
        guest.getOutputStream().write(lines.getBytes(StandardCharsets.UTF_8));
        Thread.ofVirtual().start(() -> copy(guest, received));
        return guest;
    }

    /** The narration of the browser's first row, which tells its ping. */
    private static String firstRow() {
        // Only the first selection list that has rows is read; with none, "" is returned, so
        // callers' contains checks fail without an exception.
        for (AbstractWidget widget : Minecraft.getInstance().gui.screen().widgets()) {
            if (widget instanceof ObjectSelectionList<?> list && !list.children().isEmpty()) {
                return list.children().get(0).getNarration().getString();
            }
        }
        return "";
    }

    /**
     * Reads until end of stream; an exception when the test closes the socket simply ends the
     * copy.
     */
    private static void copy(Socket socket, StringBuffer into) {
        try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                into.append(buffer, 0, read);
            }
        } catch (Exception closed) {
            // The test closed the socket.
        }
    }
}
