/*
 * Drives the client's screens the way a player opens them: the dashboard's buttons, the safety
 * screen's checks on public text, player management, permissions, reports, and the terms and rules
 * prompts before a join. Screens are identified in "show" output by "(ScreenName) ==", and actions
 * that print to chat return that text from host.run. Only the tests that need a directory start
 * one, through their own startDirectory, and leave stops whatever was started and clears the
 * directory property.
 */
package dev.evmelin.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmelin.Hosts;
import dev.evmelin.client.DirectoryClient;
import dev.evmelin.client.PersonalBlockList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DirectoryServer;
import standin.GameHost;

/** Client jobs, through the screens as the game opens them. */
class ClientJobsTest {
    @TempDir Path world;
    private GameHost host;
    private DirectoryServer directory;

    /**
     * directory stays null in tests that never call startDirectory, hence the check.
     */
    @AfterEach
    void leave() {
        if (host != null) host.stop();
        if (directory != null) directory.stop();
        System.clearProperty("evmelin.directory");
    }

    @Test
    void dashboardButtonsOpenTheirScreensAndAuditRuns() {
        host = new GameHost(world, "Host");
        host.run("esc");
        host.run("click 0");
        // Dashboard buttons 0 to 3 open these screens in order; each is closed with esc, which
        // returns to the dashboard for the next click.
        String[] screens = {"RoomControlScreen", "PlayerManagementScreen", "RoomSafetyScreen", "PermissionManagementScreen"};
        for (int i = 0; i < screens.length; i++) {
            host.run("click " + i);
            assertTrue(host.run("show").contains("(" + screens[i] + ") =="), screens[i]);
            host.run("esc");
        }
        host.run("click 6");
        assertTrue(host.run("show").contains("(AddonScreen) =="));
        host.run("esc");
        host.run("click 7");
        // The browser loads rooms before it is shown, so this waits with Hosts.until instead of
        // one show.
        assertTrue(Hosts.until(host, "show", "(RoomBrowserScreen) ==").contains("(RoomBrowserScreen) =="));
        host.run("esc");
        // Button 4 prints the audit log to chat and closes the screen, which is why the next show
        // reports no screen.
        String audit = host.run("click 4");
        assertTrue(audit.contains("[Host] {") && audit.contains("\"action\":\"login\",\"target\":\"Host\""), audit);
        assertTrue(host.run("show").contains("화면 없음"));
    }

    @Test
    void safetyScreenSavesToStateAndDirectoryAndRefusesPublicLinks() throws Exception {
        startDirectory();
        host = new GameHost(world, "Host");
        host.run("esc");
        host.run("click 0");
        openRoom();
        host.run("click 5");
        // A link is refused on save (click 9) while the room is listed; later the saved state
        // shows publicListed true, so click 2 turned listing on.
        host.run("type 0 https://example.com 모여라");
        host.run("click 2");
        host.run("click 9");
        assertTrue(host.run("show").contains("외부 링크는 공개 공방 정보에 넣을 수 없습니다."));
        // Without a link, a phone number is the next public text to be refused.
        host.run("type 0 010-1234-5678");
        host.run("click 9");
        assertTrue(host.run("show").contains("연락처는 공개 공방 정보에 넣을 수 없습니다."));
        host.run("type 0 같이 건축해요");
        host.run("type 1 서로 존중");
        // These clicks leave the room emergency-locked with the WARN chat filter, as the saved
        // state checks below; only valid text lets save return to room control.
        host.run("click 3");
        host.run("click 5");
        host.run("click 9");
        assertTrue(host.run("show").contains("(RoomControlScreen) =="));
        // state.json is written with a space after each colon, so the expected fragments include
        // it.
        String state = Files.readString(world.resolve("evmelin/state.json"));
        for (String saved : new String[] {"\"publicListed\": true", "\"emergencyLocked\": true",
                "\"roomDescription\": \"같이 건축해요\"", "\"customRules\": \"서로 존중\"", "\"chatFilterMode\": \"WARN\""}) {
            assertTrue(state.contains(saved), saved);
        }
        String listed = get("/v1/rooms");
        // The directory learns of the new description asynchronously, so the listing is fetched
        // again every 50 ms, up to 100 times.
        for (int i = 0; i < 100 && !listed.contains("\"description\":\"같이 건축해요\""); i++) {
            Thread.sleep(50);
            listed = get("/v1/rooms");
        }
        assertTrue(listed.contains("\"description\":\"같이 건축해요\"") && listed.contains("\"locked\":true"), listed);

        // An invite-only room keeps the phone number that a listed one refuses.
        host.run("click 5");
        host.run("click 2");
        host.run("type 0 010-1234-5678");
        host.run("click 9");
        assertTrue(host.run("show").contains("(RoomControlScreen) =="));
        state = Files.readString(world.resolve("evmelin/state.json"));
        // With listing off, the phone number is saved, because the contact check applies only to
        // public text.
        assertTrue(state.contains("\"roomDescription\": \"010-1234-5678\"") && state.contains("\"publicListed\": false"));
    }

    @Test
    void playerManagementRunsCommandsOnTheNamedPlayerAndBlocksChat() throws Exception {
        host = new GameHost(world, "Host");
        UUID alice = UUIDUtil.createOfflinePlayerUUID("Alice");
        // A run that stopped half-way may have left Alice blocked in the game folder.
        if (PersonalBlockList.isBlocked(alice)) PersonalBlockList.toggle(alice);
        Path blocked = FMLPaths.CONFIGDIR.get().resolve("evmelin/blocked-players.json");
        host.run("join Alice");
        assertTrue(host.run("chat Alice one").contains("[채팅] <Alice> one"));
        host.run("esc");
        host.run("click 0");
        host.run("click 1");
        // The screen fills in Alice as the target because she is the only other player who joined.
        assertTrue(host.run("show").contains("[입력] 대상 플레이어 = \"Alice\""));

        assertTrue(host.run("click 15").contains("[Host] 역할을 변경했습니다."));
        assertTrue(host.run("as Alice /room status").contains("[Alice] EvmeLin 역할: HELPER"));

        // Click 17 toggles the personal block: the first press hides Alice's chat and writes her
        // UUID to the file, and the second removes it.
        assertTrue(host.run("click 17").contains("[Host] 선택한 플레이어의 채팅을 개인적으로 숨깁니다."));
        assertFalse(host.run("chat Alice two").contains("[채팅]"));
        assertTrue(Files.readString(blocked).contains(alice.toString()));
        assertTrue(host.run("click 17").contains("[Host] 개인 차단을 해제했습니다."));
        assertFalse(Files.readString(blocked).contains(alice.toString()));
        assertTrue(host.run("chat Alice three").contains("[채팅] <Alice> three"));

        host.run("type 0 Alice x");
        // "Alice x" matches no player, so the kick does nothing and prints nothing.
        assertEquals("", host.run("click 3"));
        host.run("type 0 Alice");
        assertTrue(host.run("click 3").contains("[Alice] 연결 끊김: 운영자에 의해 퇴장했습니다"));
        // The ban still goes through after the kick has removed Alice from the game.
        assertTrue(host.run("click 5").contains("[Host] 플레이어를 차단했습니다."));
    }

    @Test
    void permissionScreenAllowsAndDeniesForTheChosenPlayer() {
        host = new GameHost(world, "Host");
        host.run("join Alice");
        host.run("esc");
        host.run("click 0");
        host.run("click 3");
        assertTrue(host.run("show").contains("[입력] 대상 플레이어 = \"Alice\""));
        host.run("click 4");
        host.run("click 5");
        host.run("click 6");
        String audit = host.run("/room audit");
        // Clicks 4 to 6 change Alice's WARN permission, which the audit records as both false and
        // true.
        assertTrue(audit.contains("\"target\":\"Alice\",\"detail\":\"WARN=false\"")
                && audit.contains("\"target\":\"Alice\",\"detail\":\"WARN=true\""), audit);
        host.run("click 2");
        assertTrue(host.run("show").contains("[입력] 대상 플레이어 = \"Host\""));
        // After click 2 sets the target to the host, the permission change fails.
        assertTrue(host.run("click 5").contains("[Host] 권한을 변경하지 못했습니다."));
    }

    @Test
    void reportScreensReportToRoomAndDirectoryAndAskAgainWithoutIdOrRoom() throws Exception {
        startDirectory();
        host = new GameHost(world, "Host");
        // DirectoryClient never forgets a room joined earlier in this JVM (reported); this world
        // has joined none.
        var joined = DirectoryClient.class.getDeclaredField("joinedRoomId");
        joined.setAccessible(true);
        joined.set(null, "");
        host.run("join Alice");
        assertTrue(host.run("chat Alice 나쁜 말").contains("[#1]"));
        host.run("esc");
        host.run("click 0");
        host.run("click 1");
        host.run("click 19");
        host.run("type 0 1");
        // With no room open, the report is refused with a prompt and nothing goes to chat.
        assertEquals("", host.run("click 2"));
        assertTrue(host.run("show").contains("현재 공방과 올바른 메시지 번호를 확인하세요."));

        host.run("esc");
        host.run("esc");
        openRoom();
        host.run("esc");
        host.run("click 1");
        host.run("click 19");
        assertEquals("", host.run("click 2"));
        assertTrue(host.run("show").contains("현재 공방과 올바른 메시지 번호를 확인하세요."));
        // The message number is accepted with its brackets, in the same "[#1]" form the chat
        // shows.
        host.run("type 0 [#1]");
        host.run("type 1 욕설");
        assertTrue(host.run("click 2").contains("[Host] 메시지 #1 신고가 방 운영 기록에 접수되었습니다."));
        // The room's audit gets the report at once; the directory's receipt number shows
        // afterwards.
        assertTrue(Hosts.until(host, "show", "신고가 접수되었습니다. 접수 번호 1번").contains("접수 번호 1번"));

        // The dashboard's "현재 공방 신고" reports the open room.
        host.run("esc");
        host.run("esc");
        host.run("click 5");
        // The dashboard's report target is the open room's id, and the directory numbers it 2,
        // after the message report.
        assertTrue(host.run("show").contains("대상: " + DirectoryClient.roomId()));
        host.run("click 2");
        assertTrue(Hosts.until(host, "show", "접수 번호 2번").contains("접수 번호 2번"));
    }

    @Test
    void termsAndRulesPromptsRunOneChoiceAndEscDeclines() throws Exception {
        startDirectory();
        // A listed room with rules is posted straight to the directory, so it has no host behind
        // it and no relay.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + "/v1/rooms"))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Rules Room\",\"listed\":true,\"rules\":\"서로 존중\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // A null world starts the host without a world loaded, where click 1 opens the browser.
        host = new GameHost(null, "Host");
        host.run("click 1");
        Hosts.until(host, "show", "Rules Room");
        host.run("select 0");
        host.run("click 4");
        assertTrue(host.run("show").contains("(TermsAgreementScreen) =="));
        host.run("esc");
        // Esc on the terms prompt declines and skips the join.
        assertTrue(host.run("show").contains("약관에 미동의하여 서버에 접속하지 않았습니다."));

        host.run("click 4");
        // Agreeing to the terms leads to the rules prompt, which shows the rules posted above.
        host.run("click 0");
        String rules = host.run("show");
        assertTrue(rules.contains("(RoomRulesAgreementScreen) ==") && rules.contains("서로 존중"), rules);
        host.run("esc");
        assertTrue(host.run("show").contains("공방 규칙에 미동의하여 접속하지 않았습니다."));

        // Agreeing to both goes on to join, which the room refuses: its host has no relay.
        host.run("click 4");
        host.run("click 0");
        host.run("click 0");
        // Agreeing to both goes on to prepare the join, which the directory refuses because the
        // room has no relay.
        assertTrue(host.run("show").contains("방 연결 준비 실패: 방장이 중계에 연결되어 있지 않습니다."));
    }

    private void startDirectory() {
        directory = DirectoryServer.start(0);
        // Each test's directory gets its own free port, and the client finds it through this
        // property.
        System.setProperty("evmelin.directory", base());
    }

    private String base() {
        return "http://127.0.0.1:" + directory.port();
    }

    private String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** From the dashboard: room control, "방 열기", agree to the terms; room control stays open. */
    private void openRoom() {
        // Past the auto-open check one second after the world loaded (reported: it sees a room
        // that is still opening as one to resume, and asks for the terms again).
        host.run("wait 1100");
        // Clicks 0, 6 and 0 open room control, press open and agree to the terms; the helper then
        // waits for the opening message with the invite code.
        host.run("click 0");
        host.run("click 6");
        host.run("click 0");
        assertTrue(Hosts.until(host, "show", "방을 열었습니다.").contains("방을 열었습니다. 초대 코드:"));
    }
}
