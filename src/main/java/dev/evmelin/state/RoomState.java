/*
 * Holds the persisted room state: player records with roles and overrides, plus hosting and safety
 * settings. It also runs the login, logout and chat checks against that state. open loads
 * state.json from the world's evmelin folder, resets per-session maps, repairs settings, makes the
 * singleplayer host OWNER, publishes the instance through a static volatile field and saves. close
 * saves and clears that field. The event handlers read the field and do nothing when no room is
 * open. Mutators are synchronized on the instance, write audit entries where shown, and call save.
 */
package dev.evmelin.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.evmelin.EvmeLin;
import dev.evmelin.safety.SafetyText;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

public final class RoomState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Volatile so event threads see the instance that open publishes; it is null before open and
     * after close.
     */
    private static volatile RoomState active;

    /**
     * Gson skips transient fields on both save and load, so these hold per-session data only, and
     * open assigns them again.
     */
    private transient MinecraftServer server;
    private transient Path root;
    private transient AuditLog audit;
    /**
     * Timestamps of a player's accepted chat messages, used as a five-second sliding window for
     * the rate limit.
     */
    private transient Map<UUID, ArrayDeque<Long>> chatTimes = new HashMap<>();
    private transient Map<UUID, String> lastChat = new HashMap<>();
    /**
     * How many messages in a row each player has sent with the same normalized text.
     */
    private transient Map<UUID, Integer> duplicateChatCount = new HashMap<>();
    private transient Map<UUID, Long> joinedAt = new HashMap<>();
    /**
     * Insertion order doubles as age order, which lets onServerChat evict the oldest entry first.
     */
    private transient Map<Long, ChatRecord> recentChat = new LinkedHashMap<>();
    private transient long nextMessageId = 1L;

    /**
     * Stored in the file but replaced in open whenever a singleplayer profile is available.
     */
    private UUID ownerUuid;
    private Map<UUID, PlayerRecord> players = new HashMap<>();
    private boolean autoOpenEnabled;
    private String roomName = "싱글플레이 방";
    private int maxPlayers = 8;
    private boolean broadcasterAllowed;
    private boolean publicListed;
    private boolean emergencyLocked;
    private String roomDescription = "";
    private String customRules = "";
    private int rulesVersion = 1;
    private String roomTag = "생존";
    private int inviteTtlHours = 24;
    private boolean oneTimeInvite;
    private int newcomerProtectionSeconds = 20;
    private ChatFilterMode chatFilterMode = ChatFilterMode.BLOCK;

    private RoomState() {}

    public static synchronized void open(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT).resolve("evmelin");
        Path stateFile = root.resolve("state.json");
        RoomState loaded = new RoomState();
        // A missing or unparsable file leaves the defaults in place, and a parse failure is only
        // logged. The save at the end of open then writes these values over state.json.
        if (Files.isRegularFile(stateFile)) {
            try (Reader reader = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
                RoomState parsed = GSON.fromJson(reader, RoomState.class);
                // Gson returns null for an empty file, and that case keeps the defaults too.
                if (parsed != null) {
                    loaded = parsed;
                }
            } catch (Exception exception) {
                EvmeLin.LOGGER.error("Could not load EvmeLin state", exception);
            }
        }
        loaded.server = server;
        loaded.root = root;
        loaded.audit = new AuditLog(root);
        loaded.chatTimes = new HashMap<>();
        loaded.lastChat = new HashMap<>();
        loaded.duplicateChatCount = new HashMap<>();
        loaded.joinedAt = new HashMap<>();
        loaded.recentChat = new LinkedHashMap<>();
        loaded.nextMessageId = 1L;
        // Out-of-range stored values are reset to the default, not clamped. For example,
        // maxPlayers 100 becomes 8 rather than 64, and inviteTtlHours 200 becomes 24.
        if (loaded.maxPlayers < RoomCapacity.MIN || loaded.maxPlayers > RoomCapacity.MAX) loaded.maxPlayers = 8;
        if (loaded.roomName == null || loaded.roomName.isBlank()) loaded.roomName = "싱글플레이 방";
        if (loaded.roomDescription == null) loaded.roomDescription = "";
        if (loaded.customRules == null) loaded.customRules = "";
        if (loaded.roomTag == null || loaded.roomTag.isBlank()) loaded.roomTag = "생존";
        if (loaded.inviteTtlHours < 1 || loaded.inviteTtlHours > 168) loaded.inviteTtlHours = 24;
        if (loaded.newcomerProtectionSeconds < 0 || loaded.newcomerProtectionSeconds > 60) loaded.newcomerProtectionSeconds = 20;
        if (loaded.chatFilterMode == null) loaded.chatFilterMode = ChatFilterMode.BLOCK;

        // Only the current singleplayer host may hold the owner role.
        GameProfile owner = server.getSingleplayerProfile();
        // Without a singleplayer profile, the stored ownerUuid and the existing roles stay as they
        // were loaded.
        if (owner != null) {
            loaded.ownerUuid = owner.id();
            // Demotes every other OWNER record to ADMIN, so the current host holds the only stored
            // OWNER role.
            for (PlayerRecord existing : loaded.players.values()) {
                if (!owner.id().equals(existing.uuid) && existing.role == RoomRole.OWNER) {
                    existing.role = RoomRole.ADMIN;
                }
            }
            PlayerRecord record = loaded.players.computeIfAbsent(owner.id(),
                    id -> new PlayerRecord(id, owner.name()));
            record.name = owner.name();
            record.role = RoomRole.OWNER;
        }
        // The instance is published and the capacity pushed to RoomCapacity before saving, so the
        // file is written with the repaired values.
        active = loaded;
        RoomCapacity.set(loaded.maxPlayers);
        loaded.save();
    }

    public static synchronized void close() {
        RoomState state = active;
        if (state != null) {
            state.save();
        }
        active = null;
    }

    /**
     * Returns null when no room is open, and callers must handle that.
     */
    public static @Nullable RoomState get() {
        return active;
    }

    /**
     * Creates the record if needed and refreshes the name and last-seen time. Mutators that name a
     * target call this, which adds the target to the roster. It also restores OWNER on the host's
     * record.
     */
    public synchronized PlayerRecord remember(UUID uuid, String name) {
        PlayerRecord record = players.computeIfAbsent(uuid, id -> new PlayerRecord(id, name));
        record.name = name;
        record.lastSeenEpochMillis = System.currentTimeMillis();
        if (uuid.equals(ownerUuid)) {
            record.role = RoomRole.OWNER;
        }
        return record;
    }

    /**
     * A null uuid, used for the console, counts as OWNER. A player with no record counts as
     * PLAYER.
     */
    public synchronized RoomRole role(@Nullable UUID uuid) {
        if (uuid == null || uuid.equals(ownerUuid)) {
            return RoomRole.OWNER;
        }
        PlayerRecord record = players.get(uuid);
        return record == null ? RoomRole.PLAYER : record.role;
    }

    /**
     * The console and the host pass every check. A player without a record gets nothing; otherwise
     * overrides are applied before the role.
     */
    public synchronized boolean has(@Nullable UUID uuid, RoomPermission permission) {
        if (uuid == null || uuid.equals(ownerUuid)) {
            return true;
        }
        PlayerRecord record = players.get(uuid);
        return record != null && record.has(permission);
    }

    /**
     * Nobody can manage the host, and the console can manage anyone else. Otherwise the actor must
     * rank strictly higher: MODERATOR (20) over HELPER (10) passes, while ADMIN over ADMIN (30 vs
     * 30) fails.
     */
    public synchronized boolean canManage(@Nullable UUID actor, UUID target) {
        if (target.equals(ownerUuid)) {
            return false;
        }
        if (actor == null) {
            return true;
        }
        return role(actor).rank() > role(target).rank();
    }

    /**
     * The new role must rank strictly below the actor's role, so an ADMIN can hand out MODERATOR,
     * HELPER or PLAYER but not ADMIN. The console counts as OWNER (100), so it can assign ADMIN,
     * but OWNER itself is never assignable.
     */
    public synchronized boolean assignRole(@Nullable UUID actor, UUID target, String targetName, RoomRole newRole) {
        if (!has(actor, RoomPermission.MANAGE_STAFF) || !canManage(actor, target)
                || newRole == RoomRole.OWNER || newRole.rank() >= role(actor).rank()) {
            return false;
        }
        // Runs only after every check passes, so a refused call does not add the target to the
        // roster.
        PlayerRecord record = remember(target, targetName);
        RoomRole old = record.role;
        record.role = newRole;
        audit.record(name(actor), "role", targetName, old + " -> " + newRole, true);
        save();
        return true;
    }

    /**
     * Needs MANAGE_STAFF and a manageable target. The value is stored as an explicit override, so
     * false removes a permission the role would otherwise grant.
     */
    public synchronized boolean setPermission(@Nullable UUID actor, UUID target, String targetName,
                                              RoomPermission permission, boolean value) {
        if (!has(actor, RoomPermission.MANAGE_STAFF) || !canManage(actor, target)) {
            return false;
        }
        PlayerRecord record = remember(target, targetName);
        record.overrides.put(permission, value);
        audit.record(name(actor), "permission", targetName, permission + "=" + value, true);
        save();
        return true;
    }

    /**
     * until is an absolute epoch-millisecond deadline; a past value ends the mute at once, because
     * isMuted compares it with the current time.
     */
    public synchronized void mute(UUID target, String targetName, long until) {
        remember(target, targetName).mutedUntilEpochMillis = until;
        save();
    }

    public synchronized void markKicked(UUID target, String targetName, long until) {
        remember(target, targetName).kickCooldownUntilEpochMillis = until;
        save();
    }

    /**
     * Milliseconds left, never negative, and 0 for a player with no record.
     */
    public synchronized long kickCooldownRemaining(UUID target) {
        PlayerRecord record = players.get(target);
        return record == null ? 0L : Math.max(0L, record.kickCooldownUntilEpochMillis - System.currentTimeMillis());
    }

    public synchronized boolean isMuted(UUID target) {
        PlayerRecord record = players.get(target);
        return record != null && record.mutedUntilEpochMillis > System.currentTimeMillis();
    }

    /**
     * Used as the actor label in audit entries: CONSOLE for null, and the raw UUID string for an
     * unknown player.
     */
    public synchronized String name(@Nullable UUID uuid) {
        if (uuid == null) {
            return "CONSOLE";
        }
        PlayerRecord record = players.get(uuid);
        return record == null ? uuid.toString() : record.name;
    }

    /**
     * Not synchronized; the field is assigned once in open.
     */
    public AuditLog audit() {
        return audit;
    }

    public synchronized boolean autoOpenEnabled() {
        return autoOpenEnabled;
    }

    public synchronized String roomName() {
        // The getters apply the same defaults and clamps again, so callers always get a usable
        // value whatever the field holds.
        return roomName == null || roomName.isBlank() ? "싱글플레이 방" : roomName;
    }

    public synchronized int maxPlayers() {
        return Math.max(RoomCapacity.MIN, Math.min(RoomCapacity.MAX, maxPlayers));
    }

    public synchronized boolean broadcasterAllowed() {
        return broadcasterAllowed;
    }

    public synchronized boolean publicListed() {
        return publicListed;
    }

    public synchronized boolean emergencyLocked() {
        return emergencyLocked;
    }

    public synchronized String roomDescription() {
        return roomDescription == null ? "" : roomDescription;
    }

    public synchronized String customRules() {
        return customRules == null ? "" : customRules;
    }

    public synchronized int rulesVersion() {
        // Always reports at least 1.
        return Math.max(1, rulesVersion);
    }

    public synchronized String roomTag() {
        return roomTag == null ? "생존" : roomTag;
    }

    public synchronized int inviteTtlHours() {
        return Math.max(1, Math.min(168, inviteTtlHours));
    }

    public synchronized boolean oneTimeInvite() {
        return oneTimeInvite;
    }

    public synchronized int newcomerProtectionSeconds() {
        return Math.max(0, Math.min(60, newcomerProtectionSeconds));
    }

    public synchronized ChatFilterMode chatFilterMode() {
        return chatFilterMode == null ? ChatFilterMode.BLOCK : chatFilterMode;
    }

    /**
     * The capacity is clamped here and then copied into RoomCapacity, so the static cap matches
     * the saved setting.
     */
    public synchronized void configureHosting(String name, int requestedMaxPlayers, boolean allowBroadcasters, boolean autoOpen) {
        String clean = SafetyText.clean(name, 64);
        // A name that is blank after cleaning falls back to the default.
        roomName = clean.isBlank() ? "싱글플레이 방" : clean.substring(0, Math.min(64, clean.length()));
        maxPlayers = Math.max(RoomCapacity.MIN, Math.min(RoomCapacity.MAX, requestedMaxPlayers));
        broadcasterAllowed = allowBroadcasters;
        autoOpenEnabled = autoOpen;
        RoomCapacity.set(maxPlayers);
        save();
    }

    public synchronized void configureSafety(boolean listed, boolean locked, String description, String rules,
            String tag, int ttlHours, boolean singleUse, int protectionSeconds, ChatFilterMode filterMode) {
        String cleanDescription = SafetyText.clean(description, 120);
        String cleanRules = SafetyText.clean(rules, 240);
        // Bumps the version only when the cleaned rules text changes. Resubmitting the same rules
        // keeps version 3 at 3, while new text makes it 4.
        if (!this.customRules.equals(cleanRules)) {
            rulesVersion = Math.max(1, rulesVersion + 1);
        }
        publicListed = listed;
        emergencyLocked = locked;
        roomDescription = cleanDescription;
        customRules = cleanRules;
        // The tag is cleaned to 24 characters, and a blank result falls back to the default tag.
        roomTag = SafetyText.clean(tag, 24).isBlank() ? "생존" : SafetyText.clean(tag, 24);
        inviteTtlHours = Math.max(1, Math.min(168, ttlHours));
        oneTimeInvite = singleUse;
        newcomerProtectionSeconds = Math.max(0, Math.min(60, protectionSeconds));
        chatFilterMode = filterMode == null ? ChatFilterMode.BLOCK : filterMode;
        // The audit entry is always credited to the host's name, whoever triggered the change.
        audit.record(name(ownerUuid), "safety_settings", roomName,
                "listed=" + listed + ", locked=" + locked + ", rulesVersion=" + rulesVersion, true);
        save();
    }

    /**
     * The host is never protected, and 0 seconds turns protection off. joinedAt is set only by an
     * accepted login in this session. With 20 seconds and a join 15000 ms ago, 15000 < 20000, so
     * the player is protected.
     */
    public synchronized boolean isNewcomerProtected(UUID player) {
        if (player.equals(ownerUuid) || newcomerProtectionSeconds() == 0) {
            return false;
        }
        Long at = joinedAt.get(player);
        return at != null && System.currentTimeMillis() - at < newcomerProtectionSeconds() * 1000L;
    }

    /**
     * Returns "sender: text", or an empty string once the id has been evicted or was never issued.
     */
    public synchronized String chatText(long messageId) {
        ChatRecord record = recentChat.get(messageId);
        return record == null ? "" : record.sender + ": " + record.text;
    }

    public synchronized void save() {
        // Does nothing until open has set root.
        if (root == null) {
            return;
        }
        Path target = root.resolve("state.json");
        Path temporary = root.resolve("state.json.tmp");
        try {
            Files.createDirectories(root);
            // Writes a temporary file first and then moves it over state.json, so state.json is
            // never left half-written by this method.
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
            // Fall back to a plain replace where atomic moves are unsupported.
            try {
                // If the atomic move fails with an IOException, the second move replaces
                // state.json without the atomic option.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            EvmeLin.LOGGER.error("Could not save EvmeLin state", exception);
        }
    }

    /**
     * Order matters: the player is remembered first, so rejected players are still recorded. Next
     * come the nickname check, which applies only to public rooms and non-hosts, and then the kick
     * cooldown. joinedAt, which starts newcomer protection, is set only if both checks pass.
     */
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RoomState state = active;
            if (state == null) return;
            state.remember(player.getUUID(), player.getGameProfile().name());
            SafetyText.Check nameCheck = SafetyText.publicMetadata(player.getGameProfile().name());
            if (state.publicListed() && !player.getUUID().equals(state.ownerUuid) && !nameCheck.allowed()) {
                player.connection.disconnect(Component.literal("§c공개 공방에서 사용할 수 없는 닉네임입니다."));
                state.audit.record("system", "nickname_reject", player.getGameProfile().name(), nameCheck.reason(), true);
                return;
            }
            long cooldown = state.kickCooldownRemaining(player.getUUID());
            if (cooldown > 0 && !player.getUUID().equals(state.ownerUuid)) {
                // Whole seconds with a minimum of 1: 2500 ms shows 2, and 400 ms shows 1.
                player.connection.disconnect(Component.literal("§c퇴장 후 재입장 대기 중입니다. "
                        + Math.max(1, cooldown / 1000L) + "초 후 다시 시도하세요."));
                state.audit.record("system", "kick_cooldown_reject", player.getGameProfile().name(), cooldown + "ms", true);
                return;
            }
            state.joinedAt.put(player.getUUID(), System.currentTimeMillis());
            state.audit.record("system", "login", player.getGameProfile().name(), "", true);
            state.save();
        }
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RoomState state = active;
            if (state == null) return;
            // Refreshes the last-seen time before the logout is audited and saved.
            state.remember(player.getUUID(), player.getGameProfile().name());
            state.audit.record("system", "logout", player.getGameProfile().name(), "", true);
            state.save();
        }
    }

    /** Returns true when the chat message should be cancelled. */
    public static boolean onServerChat(ServerChatEvent event) {
        RoomState state = active;
        if (state == null) return false;
        UUID playerId = event.getPlayer().getUUID();
        // Checked before the lock is taken; isMuted synchronizes on its own.
        if (state.isMuted(playerId)) {
            event.getPlayer().sendSystemMessage(Component.literal("§c현재 채팅이 제한되어 있습니다."));
            return true;
        }
        String raw = event.getRawText();
        // Locks the instance, because the chat maps and the id counter are shared with other
        // synchronized methods.
        synchronized (state) {
            long now = System.currentTimeMillis();
            ArrayDeque<Long> times = state.chatTimes.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
            while (!times.isEmpty() && times.peekFirst() < now - 5000L) times.removeFirst();
            if (times.size() >= 5) {
                event.getPlayer().sendSystemMessage(Component.literal("§c채팅이 너무 빠릅니다. 잠시 후 다시 시도하세요."));
                state.audit.record("system", "chat_rate_limit", event.getUsername(), "", true);
                return true;
            }
            // Only messages that pass the rate limit are recorded in the window; rate-limited ones
            // are not.
            times.addLast(now);
            String normalized = SafetyText.normalize(raw);
            // Counts messages in a row with the same normalized text: sending "hi" three times
            // gives 1, 2 and then 3, and the third counts as unsafe. The counter and the window
            // are updated even if the filter then blocks the message.
            int duplicates = normalized.equals(state.lastChat.get(playerId))
                    ? state.duplicateChatCount.getOrDefault(playerId, 0) + 1 : 1;
            state.lastChat.put(playerId, normalized);
            state.duplicateChatCount.put(playerId, duplicates);
            boolean unsafe = SafetyText.severeChat(raw) || SafetyText.looksLikeSpam(raw) || duplicates >= 3;
            // BLOCK cancels an unsafe message, WARN only warns the sender and lets it through, and
            // OFF does neither.
            if (unsafe && state.chatFilterMode() == ChatFilterMode.BLOCK) {
                event.getPlayer().sendSystemMessage(Component.literal("§c공방 채팅 보호 기능이 메시지를 차단했습니다."));
                state.audit.record("system", "chat_block", event.getUsername(), "filter match", true);
                return true;
            }
            if (unsafe && state.chatFilterMode() == ChatFilterMode.WARN) {
                event.getPlayer().sendSystemMessage(Component.literal("§e이 메시지는 공방 채팅 보호 규칙에 걸릴 수 있습니다."));
            }
            // Ids start at 1 for each session because the counter is transient, and the stored
            // text is cleaned to 256 characters.
            long id = state.nextMessageId++;
            state.recentChat.put(id, new ChatRecord(event.getUsername(), SafetyText.clean(raw, 256), now));
            // Keeps the 100 newest messages by removing the entry inserted first.
            while (state.recentChat.size() > 100) {
                Long first = state.recentChat.keySet().iterator().next();
                state.recentChat.remove(first);
            }
            // Appends the id in grey to the visible message; it is the same id that chatText looks
            // up.
            event.setMessage(event.getMessage().copy().append(Component.literal(" §8[#" + id + "]")));
            return false;
        }
    }

    private record ChatRecord(String sender, String text, long at) {}
}
