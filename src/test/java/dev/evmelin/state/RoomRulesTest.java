/*
 * Checks the rules under the server jobs: role ranks and staff permissions, ban duration, kick
 * cooldown, chat rate and repeat limits, filter modes, mutes, public text checks, newcomer
 * protection and the repair of a bad state file. Most tests start a host on the temporary world
 * and act through RoomState or host commands; the public-text test calls SafetyText directly.
 * Players are identified by offline UUIDs made from their names, which match the entries the
 * host's ban list keeps for joined players.
 */
package dev.evmelin.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evmelin.safety.SafetyText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.players.UserBanList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameHost;

/** The rules under the server jobs: ranks, bans, cooldown, chat filter, public text, protection, repair. */
class RoomRulesTest {
    @TempDir Path world;
    private GameHost host;

    private RoomState start() {
        host = new GameHost(world, "Host");
        return RoomState.get();
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * Joins the outputs of every command, so a test can check a whole sequence at once.
     */
    private String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) printed.append(host.run(line));
        return printed.toString();
    }

    private static UUID id(String name) {
        return UUIDUtil.createOfflinePlayerUUID(name);
    }

    private static void filter(RoomState state, ChatFilterMode mode) {
        // Blanks every other safety setting and changes only the chat filter mode.
        state.configureSafety(false, false, "", "", "", 24, false, 20, mode);
    }

    @Test
    void rolesNeedStaffRightsAHigherRankAndANewRoleBelowTheActors() {
        RoomState state = start();
        UUID ada = id("Ada"), mo = id("Mo"), max = id("Max"), pia = id("Pia");
        // A null actor may make Ada ADMIN, though it cannot hand out OWNER and cannot manage the
        // host.
        assertTrue(state.assignRole(null, ada, "Ada", RoomRole.ADMIN));
        // Ada cannot make another ADMIN, because the new role must be below her own.
        assertFalse(state.assignRole(ada, pia, "Pia", RoomRole.ADMIN));
        assertTrue(state.assignRole(ada, mo, "Mo", RoomRole.MODERATOR));
        assertTrue(state.assignRole(ada, max, "Max", RoomRole.MODERATOR));
        // A moderator without MANAGE_STAFF cannot give even HELPER.
        assertFalse(state.assignRole(mo, pia, "Pia", RoomRole.HELPER));
        assertFalse(state.assignRole(null, pia, "Pia", RoomRole.OWNER));
        assertFalse(state.canManage(null, id("Host")));
        assertFalse(state.canManage(ada, id("Host")));
        // A granted MANAGE_STAFF lets a moderator hand out lower roles, still not to an equal.
        assertTrue(state.setPermission(ada, mo, "Mo", RoomPermission.MANAGE_STAFF, true));
        assertTrue(state.assignRole(mo, pia, "Pia", RoomRole.HELPER));
        // Max is Mo's equal, so Mo cannot change him, and his role stays MODERATOR.
        assertFalse(state.assignRole(mo, max, "Max", RoomRole.HELPER));
        assertEquals(RoomRole.MODERATOR, state.role(max));
    }

    @Test
    void permanentBanNeedsItsOwnPermissionAndTimedBansCarryTheirExpiry() {
        start();
        UserBanList bans = Minecraft.getInstance().getSingleplayerServer().getPlayerList().getBans();
        run("join Alice", "join Bob", "/room role Alice MODERATOR");
        // A ban with no duration needs PERMANENT_BAN, which a moderator lacks.
        assertTrue(run("as Alice /room ban Bob").contains("[Alice] EvmeLin 권한이 없습니다: PERMANENT_BAN"));
        assertTrue(run("as Alice /room ban Bob 1").contains("[Bob] 연결 끊김: 운영자에 의해 차단되었습니다."));
        long left = bans.get(id("Bob")).expires().getTime() - System.currentTimeMillis();
        // The duration is in minutes: 1 gives an expiry 60,000 ms ahead, and the lower bound of
        // 55,000 allows for time spent running.
        assertTrue(left > 55_000 && left <= 60_000, left + " ms");
        run("/room ban Bob 0");
        // The host's duration of 0 makes the ban permanent, which leaves the expiry null.
        assertNull(bans.get(id("Bob")).expires());
    }

    @Test
    void kickCooldownEndsAndNeverHoldsOffTheHost() {
        RoomState state = start();
        state.markKicked(id("Kim"), "Kim", System.currentTimeMillis() - 1);
        state.markKicked(id("Host"), "Host", System.currentTimeMillis() + 60_000);
        // An expiry already in the past leaves 0 ms remaining.
        assertEquals(0, state.kickCooldownRemaining(id("Kim")));
        // The host's own cooldown is read at its next login, after a restart.
        host.stop();
        host = new GameHost(world, "Host");
        assertTrue(run("join Kim", "as Kim /room").contains("[Kim] EvmeLin 역할: PLAYER"));
        // Even with a cooldown one minute long, the host can still act after the restart.
        assertTrue(run("break Host").contains("[Host] 블록 부수기: 허용됨"));
    }

    @Test
    void chatAllowsFiveMessagesInFiveSeconds() {
        start();
        String printed = run("join Alice", "chat Alice a", "chat Alice b", "chat Alice c", "chat Alice d",
                "chat Alice e", "chat Alice f");
        // Five messages get the numbers #1 to #5, and the sixth inside the same five seconds is
        // refused.
        assertTrue(printed.contains("[Alice] <Alice> e [#5]"));
        assertTrue(printed.contains("[Alice] 채팅이 너무 빠릅니다. 잠시 후 다시 시도하세요."));
        assertFalse(printed.contains("<Alice> f"));
    }

    @Test
    void chatBlocksTheThirdIdenticalMessageAndSpam() {
        start();
        String printed = run("join Alice", "chat Alice 안녕", "chat Alice 안 녕!", "chat Alice 안녕",
                "chat Alice ㅋㅋㅋㅋㅋㅋ ㅋㅋㅋㅋㅋㅋ");
        // The third message is blocked while the spaced and punctuated one gets #2, so that
        // variant counts as a repeat of the first.
        assertTrue(printed.contains("[Alice] <Alice> 안 녕! [#2]"));
        // The repeated greeting and the run of repeated characters are each blocked once, so the
        // notice appears exactly twice.
        assertEquals(2, printed.split("공방 채팅 보호 기능이 메시지를 차단했습니다", -1).length - 1);
        assertFalse(printed.contains("[#3]"));
    }

    @Test
    void chatFilterModeWarnWarnsAndOffLetsThrough() {
        RoomState state = start();
        run("join Alice");
        filter(state, ChatFilterMode.WARN);
        String warned = run("chat Alice 병신");
        // In WARN mode the warning comes first and the message is still delivered with its number.
        assertTrue(warned.contains("[Alice] 이 메시지는 공방 채팅 보호 규칙에 걸릴 수 있습니다.\n[Alice] <Alice> 병신 [#1]"));
        filter(state, ChatFilterMode.OFF);
        String passed = run("chat Alice 병신아");
        // Numbering goes on across modes, so the next message is #2, and OFF prints no protection
        // text.
        assertTrue(passed.contains("[Alice] <Alice> 병신아 [#2]") && !passed.contains("보호"));
    }

    @Test
    void muteEnds() {
        RoomState state = start();
        run("join Bob");
        state.mute(id("Bob"), "Bob", System.currentTimeMillis() - 1);
        // A mute whose end is already past no longer holds the chat back.
        assertTrue(run("chat Bob 풀렸다").contains("[Bob] <Bob> 풀렸다 [#1]"));
    }

    @Test
    void publicTextRefusesLinksPhonesSevereWordsAndCampaigns() {
        // A bare domain without a scheme still counts as a link.
        assertEquals("외부 링크는 공개 공방 정보에 넣을 수 없습니다.", SafetyText.publicMetadata("놀러와 example.com").reason());
        assertEquals("연락처는 공개 공방 정보에 넣을 수 없습니다.", SafetyText.publicMetadata("문의 010-1234-5678").reason());
        // A word with dots inside it is still matched.
        assertEquals("부적절한 표현이 포함되어 있습니다.", SafetyText.publicMetadata("개.새.끼 출입금지").reason());
        assertEquals("공개 공방은 정치·종교 모집에 사용할 수 없습니다.", SafetyText.publicMetadata("정당 가입 환영").reason());
        // A phone number's digits inside a longer run of digits are not a phone number.
        assertTrue(SafetyText.publicMetadata("야생 v1.21, 주문 901012345678 / 010123456789").allowed());
    }

    @Test
    void newcomerProtectionEndsAfterItsSeconds() {
        RoomState state = start();
        state.configureSafety(false, false, "", "", "", 24, false, 1, ChatFilterMode.BLOCK);
        assertTrue(run("join Newt", "break Newt").contains("[Newt] 블록 부수기: 취소됨"));
        // With protection set to 1 second, breaking is cancelled right after the join and allowed
        // after a 1000 ms wait.
        assertTrue(run("wait 1000", "break Newt").contains("[Newt] 블록 부수기: 허용됨"));
    }

    @Test
    void openRepairsOutOfRangeValuesAndLowersAnyOtherOwner() throws IOException {
        Path file = Files.createDirectories(world.resolve("evmelin")).resolve("state.json");
        // "%s" and "%1$s" both take the single argument, Old's UUID, for the map key and the uuid
        // field.
        Files.writeString(file, """
                {"players": {"%s": {"uuid": "%1$s", "name": "Old", "role": "OWNER"}}, "maxPlayers": 1,
                 "roomName": " ", "roomTag": "", "inviteTtlHours": 500, "newcomerProtectionSeconds": 99,
                 "chatFilterMode": "LOUD"}""".formatted(id("Old")));
        RoomState state = start();
        // The file's OWNER is lowered to ADMIN when the host opens the world.
        assertEquals(RoomRole.ADMIN, state.role(id("Old")));
        String saved = Files.readString(file);
        // Each bad value is replaced by its default: limit 1 by 8, blank name and empty tag by the
        // defaults, 500 invite hours by 24, 99 protection seconds by 20, and the unknown mode LOUD
        // by BLOCK.
        for (String repaired : new String[]{"\"maxPlayers\": 8", "\"roomName\": \"싱글플레이 방\"", "\"roomTag\": \"생존\"",
                "\"inviteTtlHours\": 24", "\"newcomerProtectionSeconds\": 20", "\"chatFilterMode\": \"BLOCK\""}) {
            assertTrue(saved.contains(repaired), repaired);
        }
    }
}
