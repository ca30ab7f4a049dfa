/*
 * Runs each room command through a fresh game host per test, typing lines as the host or, with
 * "as", as a joined player. Each test checks both the printed output and the files written under
 * the world's evmelin folder. run joins what each line printed, so one assertion can span a whole
 * exchange, and audit reads the JSON-lines audit log. A few tests stop the host and start another
 * on the same world to check what survives a restart.
 */
package dev.evmelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmelin.relay.RelayTunnelService;
import dev.evmelin.state.ChatFilterMode;
import dev.evmelin.state.RoomState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameHost;

/** The server jobs, each typed the way the host and its players would. */
class ServerJobsTest {
    /**
     * Each test gets its own world folder, so state and audit files don't carry over between
     * tests.
     */
    @TempDir Path world;
    private GameHost host;

    @BeforeEach
    void start() {
        // The player who starts the world is the one the tests expect to see as OWNER.
        host = new GameHost(world, "Host");
    }

    @AfterEach
    void stop() {
        // Stops whichever host is current, including one a test created partway through.
        host.stop();
    }

    private String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        // Outputs are appended in order with no separator added.
        for (String line : lines) printed.append(host.run(line));
        return printed.toString();
    }

    private String audit() throws IOException {
        return Files.readString(world.resolve("evmelin/audit.jsonl"));
    }

    @Test
    void stateIsReadBackOnRestartWithOnlyTheNewHostAsOwner() throws IOException {
        // Roles are saved when the host stops; the file check below confirms HELPER was written.
        run("join Alice", "/room role Alice HELPER");
        host.stop();
        assertTrue(Files.readString(world.resolve("evmelin/state.json")).contains("\"role\": \"HELPER\""));
        // Restarting as Hana makes her the owner, while the former host comes back as ADMIN and
        // Alice keeps HELPER.
        host = new GameHost(world, "Hana");
        String printed = run("join Alice", "join Host", "as Alice /room", "as Host /room", "/room");
        assertTrue(printed.contains("[Alice] EvmeLin 역할: HELPER"));
        assertTrue(printed.contains("[Host] EvmeLin 역할: ADMIN"));
        assertTrue(printed.contains("[Hana] EvmeLin 역할: OWNER"));
    }

    @Test
    void statusShowsTheCallersRoleAndTheRelay() {
        // Read from the same service the command reports, so the expected text matches whatever
        // state the relay is in.
        String relay = RelayTunnelService.get().status();
        String printed = run("join Alice", "/room", "as Alice /room status");
        assertTrue(printed.contains("[Host] EvmeLin 역할: OWNER | " + relay));
        assertTrue(printed.contains("[Alice] EvmeLin 역할: PLAYER | " + relay));
    }

    @Test
    void roleIsPassedDownAndAnUnknownRoleIsNamed() {
        // Alice, promoted to ADMIN, can make Bob a MODERATOR; KING is not a role and gets the
        // unknown-role message.
        String printed = run("join Alice", "join Bob", "/room role Alice ADMIN",
                "as Alice /room role Bob MODERATOR", "as Bob /room", "/room role Bob KING");
        assertTrue(printed.contains("[Alice] 역할을 변경했습니다."));
        assertTrue(printed.contains("[Bob] EvmeLin 역할: MODERATOR"));
        assertTrue(printed.contains("[Host] 알 수 없는 역할입니다."));
    }

    @Test
    void permissionOverridesRemoveAndGrant() {
        // Per-player overrides: false removes VIEW_AUDIT and true adds KICK, and each is tested by
        // the command after it.
        String printed = run("join Alice", "join Bob", "/room role Alice HELPER",
                "/room permission Alice VIEW_AUDIT false", "as Alice /room audit",
                "/room permission Alice KICK true", "as Alice /room kick Bob");
        assertTrue(printed.contains("[Alice] EvmeLin 권한이 없습니다: VIEW_AUDIT"));
        assertTrue(printed.contains("[Bob] 연결 끊김: 운영자에 의해 퇴장했습니다."));
    }

    @Test
    void kickDisconnectsAuditsAndHoldsThePlayerOffForTwoMinutes() throws IOException {
        // No directory is running: the sanction report must not get in the way.
        String printed = run("join Alice", "join Bob", "/room role Alice MODERATOR",
                "as Alice /room kick Bob 도배", "join Bob");
        assertTrue(printed.contains("[Bob] 연결 끊김: 도배"));
        assertTrue(printed.contains("[Alice] 플레이어를 퇴장시켰습니다. (1)"));
        // The immediate rejoin is refused with the seconds left; 1[12]\d accepts 110 to 129,
        // leaving room for time passing around the two-minute hold.
        assertTrue(printed.matches("(?s).*\\[Bob] 연결 끊김: 퇴장 후 재입장 대기 중입니다\\. 1[12]\\d초 후.*"));
        // Actor, action, target and the given reason must appear together in this key order.
        assertTrue(audit().contains("\"actor\":\"Alice\",\"action\":\"kick\",\"target\":\"Bob\",\"detail\":\"도배\""));
    }

    @Test
    void warnReachesThePlayerAndIsAudited() throws IOException {
        String printed = run("join Bob", "/room warn Bob 욕설 금지");
        assertTrue(printed.contains("[Bob] [EvmeLin 경고] 욕설 금지"));
        assertTrue(audit().contains("\"action\":\"warn\",\"target\":\"Bob\",\"detail\":\"욕설 금지\""));
    }

    @Test
    void banRefusesTheNextLoginUntilUnban() throws IOException {
        // Bob's login is refused with the ban reason until the unban, after which he joins as
        // PLAYER.
        String printed = run("join Alice", "join Bob", "/room ban Bob 0 핵 사용", "join Bob",
                "/room unban Bob", "join Bob", "as Bob /room");
        assertTrue(printed.contains("[Bob] 연결 끊김: 핵 사용"));
        assertTrue(printed.contains("[Bob] 접속 거부: 이 서버에서 차단되었습니다. 사유: 핵 사용"));
        assertTrue(printed.contains("[Host] 차단을 해제했습니다. (1)"));
        assertTrue(printed.contains("[Bob] EvmeLin 역할: PLAYER"));
        assertTrue(audit().contains("\"action\":\"ban\",\"target\":\"Bob\",\"detail\":\"핵 사용\""));
    }

    @Test
    void mutedChatIsDroppedWithANotice() {
        // Bob is muted with 5, and his next chat line is dropped, never printed as chat.
        String printed = run("join Alice", "join Bob", "/room mute Bob 5", "chat Bob 안녕");
        assertTrue(printed.contains("[Bob] 현재 채팅이 제한되어 있습니다."));
        assertFalse(printed.contains("<Bob> 안녕"));
    }

    @Test
    void whitelistAddsOnceAndRemoves() {
        // The second add of the same player fails with the could-not-change message; the three
        // replies must appear adjacent and in this order.
        String printed = run("join Bob", "/room whitelist add Bob", "/room whitelist add Bob",
                "/room whitelist remove Bob");
        assertTrue(printed.contains("[Host] 화이트리스트를 변경했습니다. (1)\n"
                + "[Host] 대상을 변경하지 못했습니다. 상대 역할과 현재 상태를 확인하세요.\n"
                + "[Host] 화이트리스트를 변경했습니다. (1)"));
    }

    @Test
    void opAndDeopNeedVanillaOp() {
        // An ADMIN lacks VANILLA_OP here, so Alice is refused while the owner can both op and
        // deop.
        String printed = run("join Alice", "join Bob", "/room role Alice ADMIN", "as Alice /room op Bob",
                "/room op Bob", "/room deop Bob");
        assertTrue(printed.contains("[Alice] EvmeLin 권한이 없습니다: VANILLA_OP"));
        assertTrue(printed.contains("[Host] OP를 부여했습니다. (1)"));
        assertTrue(printed.contains("[Host] OP를 해제했습니다. (1)"));
    }

    @Test
    void auditShowsTheLastTenNewestFirstAndTheFileKeepsAll() throws IOException {
        run("join Bob");
        // Twelve warnings, so the ten newest shown run from w12 down to w3, and w1 and w2 appear
        // only in the file.
        for (int i = 1; i <= 12; i++) run("/room warn Bob w" + i);
        List<String> shown = run("/room audit").lines().filter(line -> line.startsWith("[Host] {")).toList();
        assertEquals(10, shown.size());
        assertTrue(shown.get(0).contains("\"detail\":\"w12\"") && shown.get(9).contains("\"detail\":\"w3\""));
        assertTrue(audit().contains("\"detail\":\"w1\""));
    }

    @Test
    void chatCarriesAnIdThatCanBeReported() throws IOException {
        // Chat ids start at 1 in a fresh world; id 9 was never sent, so its report is refused, and
        // the accepted report records the reason and the quoted line.
        String printed = run("join Alice", "join Bob", "chat Alice hi", "as Bob /room reportchat 1 spam",
                "as Bob /room reportchat 9 spam");
        assertTrue(printed.contains("[Bob] <Alice> hi [#1]"));
        assertTrue(printed.contains("[Bob] 메시지 #1 신고가 방 운영 기록에 접수되었습니다."));
        assertTrue(printed.contains("[Bob] 최근 채팅에서 해당 메시지 ID를 찾지 못했습니다."));
        assertTrue(audit().contains("\"actor\":\"Bob\",\"action\":\"chat_report\",\"target\":\"#1\",\"detail\":\"spam | Alice: hi\""));
    }

    @Test
    void publicRoomRefusesBadNamesButNeverTheHostAndAuditsLogins() throws IOException {
        // The safety settings are saved, then the world restarts with a host whose name breaks the
        // nickname rules; the host still logs in and is audited, while a website-like name is
        // kicked.
        RoomState.get().configureSafety(true, false, "", "", "", 24, false, 20, ChatFilterMode.BLOCK);
        host.stop();
        host = new GameHost(world, "010-1234-5678");
        String printed = run("join www.spam.com", "join Alice", "leave Alice");
        assertTrue(printed.contains("[www.spam.com] 연결 끊김: 공개 공방에서 사용할 수 없는 닉네임입니다."));
        assertTrue(audit().contains("\"action\":\"nickname_reject\",\"target\":\"www.spam.com\""));
        assertTrue(audit().contains("\"action\":\"login\",\"target\":\"010-1234-5678\""));
        assertTrue(audit().contains("\"action\":\"logout\",\"target\":\"Alice\""));
    }

    @Test
    void severeChatIsBlockedAndOrdinaryChatPasses() {
        // The first message is blocked and never reaches Bob; the second passes as #1, so the
        // blocked one used up no id.
        String printed = run("join Alice", "join Bob", "chat Alice 시 발", "chat Alice 안녕");
        assertTrue(printed.contains("[Alice] 공방 채팅 보호 기능이 메시지를 차단했습니다."));
        assertFalse(printed.contains("<Alice> 시 발"));
        assertTrue(printed.contains("[Bob] <Alice> 안녕 [#1]"));
    }

    @Test
    void newcomersCannotBreakPlaceOrAttackAndHearOneNotice() {
        // A newcomer is stopped from breaking, placing and attacking while the host is not; the
        // protection notice must appear exactly once across the three attempts.
        String printed = run("join Nora", "break Nora", "place Nora", "attack Nora", "break Host");
        assertTrue(printed.contains("[Nora] 블록 부수기: 취소됨"));
        assertTrue(printed.contains("[Nora] 블록 놓기: 취소됨"));
        assertTrue(printed.contains("[Nora] 공격: 취소됨"));
        assertEquals(1, printed.split("입장 보호 시간에는", -1).length - 1);
        assertTrue(printed.contains("[Host] 블록 부수기: 허용됨"));
    }
}
