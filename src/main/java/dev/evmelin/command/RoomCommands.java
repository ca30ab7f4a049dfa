/*
 * Builds a /room command tree on the Brigadier dispatcher handed over by Forge's
 * command-registration event and routes each subcommand to a static handler that works on the
 * shared RoomState. Sanction and admin handlers first call require, which fetches RoomState and
 * checks the caller's RoomPermission. They then loop over the resolved game profiles, skip targets
 * the caller may not manage, and change either the room state or the server's vanilla ban,
 * whitelist or op lists. Each change writes an audit record. Handlers return the number of targets
 * affected, and report turns that count into the chat reply. Callers that are not a ServerPlayer
 * act with a null id and the name "CONSOLE".
 */
package dev.evmelin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.evmelin.addon.AddonManager;
import dev.evmelin.client.DirectoryClient;
import dev.evmelin.relay.RelayTunnelService;
import dev.evmelin.state.RoomPermission;
import dev.evmelin.state.RoomRole;
import dev.evmelin.state.RoomState;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class RoomCommands {
    private RoomCommands() {
    }

    /**
     * Passes the event's dispatcher to the private overload so the whole tree is registered in one
     * call.
     */
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Every branch that takes a target uses GameProfileArgument, so a name or selector can match
     * several players and each handler loops over them.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare /room runs status. Where the reason is left out, kick, warn and ban fill in fixed
        // default reasons. Reason is a greedy string, so it takes the rest of the input and must
        // come last. The minute limit 60*24*365*10 works out to 5,256,000 minutes, about ten
        // years. Ban accepts 0, which ban() treats as permanent, while mute requires at least 1.
        // Role suggestions are a fixed list, but role() still parses and checks the typed word
        // itself.
        dispatcher.register(Commands.literal("room")
                .executes(RoomCommands::status)
                .then(Commands.literal("status").executes(RoomCommands::status))
                .then(Commands.literal("role").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .then(Commands.argument("role", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"PLAYER", "HELPER", "MODERATOR", "ADMIN"}, b))
                                .executes(RoomCommands::role))))
                .then(Commands.literal("permission").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .then(Commands.argument("permission", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(enumNames(RoomPermission.values()), b))
                                .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(RoomCommands::permission)))))
                .then(Commands.literal("kick").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(c -> kick(c, "운영자에 의해 퇴장했습니다."))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))))
                .then(Commands.literal("warn").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(c -> warn(c, "공방 규칙을 지켜 주세요."))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(c -> warn(c, StringArgumentType.getString(c, "reason"))))))
                .then(Commands.literal("ban").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(c -> ban(c, 0, "운영자에 의해 차단되었습니다."))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(0, 60 * 24 * 365 * 10))
                                .executes(c -> ban(c, IntegerArgumentType.getInteger(c, "minutes"), "운영자에 의해 차단되었습니다."))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(c -> ban(c, IntegerArgumentType.getInteger(c, "minutes"), StringArgumentType.getString(c, "reason")))))))
                .then(Commands.literal("unban").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(RoomCommands::unban)))
                .then(Commands.literal("mute").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 60 * 24 * 365 * 10))
                                .executes(RoomCommands::mute))))
                .then(Commands.literal("reportchat")
                        .then(Commands.argument("messageId", IntegerArgumentType.integer(1))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(RoomCommands::reportChat))))
                .then(Commands.literal("whitelist")
                        .then(Commands.literal("add").then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(c -> whitelist(c, true))))
                        .then(Commands.literal("remove").then(Commands.argument("target", GameProfileArgument.gameProfile())
                                .executes(c -> whitelist(c, false)))))
                .then(Commands.literal("op").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(c -> op(c, true))))
                .then(Commands.literal("deop").then(Commands.argument("target", GameProfileArgument.gameProfile())
                        .executes(c -> op(c, false))))
                .then(Commands.literal("audit").executes(RoomCommands::audit))
                .then(Commands.literal("addon")
                        .then(Commands.literal("list").executes(RoomCommands::addonList))
                        .then(Commands.literal("reload").executes(RoomCommands::addonReload))));
    }

    /**
     * Needs no RoomPermission, so any caller can see their own role and the relay tunnel status
     * once the state exists.
     */
    private static int status(CommandContext<CommandSourceStack> context) {
        RoomState state = state(context);
        if (state == null) return 0;
        UUID actor = actor(context.getSource());
        // Non-player sources are labelled CONSOLE rather than passing a null id to state.role.
        String role = actor == null ? "CONSOLE" : state.role(actor).name();
        context.getSource().sendSuccess(() -> Component.literal(
                "EvmeLin 역할: " + role + " | " + RelayTunnelService.get().status()), false);
        return 1;
    }

    /**
     * Skips require and leaves authorization to assignRole, which gets the caller's id (null for
     * non-players) and returns false for each target it refuses. Returns the number of targets
     * whose role changed.
     */
    private static int role(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        RoomState state = state(context);
        if (state == null) return 0;
        RoomRole role;
        try {
            // Upper-casing with Locale.ROOT lets "admin" match ADMIN whatever the default locale
            // is. valueOf throws IllegalArgumentException for unknown names, and that becomes a
            // failure message and a result of 0.
            role = RoomRole.valueOf(StringArgumentType.getString(context, "role").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal("알 수 없는 역할입니다."));
            return 0;
        }
        int changed = 0;
        for (NameAndId target : targets(context)) {
            if (state.assignRole(actor(context.getSource()), target.id(), target.name(), role)) {
                changed++;
            } else {
                // Each refused target gets its own failure line. If at least one other target
                // succeeded, a single success line is also sent, so a mixed result shows both.
                context.getSource().sendFailure(Component.literal(target.name()
                        + "의 역할을 변경할 권한이 없습니다."));
            }
        }
        if (changed > 0) {
            context.getSource().sendSuccess(() -> Component.literal("역할을 변경했습니다."), true);
        }
        return changed;
    }

    /**
     * Follows the same flow as role(), but sends only one combined failure when nothing changed
     * and no success message when something did.
     */
    private static int permission(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        RoomState state = state(context);
        if (state == null) return 0;
        RoomPermission permission;
        try {
            permission = RoomPermission.valueOf(StringArgumentType.getString(context, "permission").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal("알 수 없는 권한입니다."));
            return 0;
        }
        // Read only after the permission name has been checked, so an unknown name fails before
        // the boolean is used.
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        int changed = 0;
        for (NameAndId target : targets(context)) {
            if (state.setPermission(actor(context.getSource()), target.id(), target.name(), permission, enabled)) {
                changed++;
            }
        }
        if (changed == 0) {
            context.getSource().sendFailure(Component.literal("권한을 변경하지 못했습니다."));
        }
        return changed;
    }

    /**
     * Counts only targets that are online and manageable. Offline targets are skipped without a
     * message, so kicking only offline players ends in report's failure text.
     */
    private static int kick(CommandContext<CommandSourceStack> context, String reason) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.KICK);
        if (state == null) return 0;
        int count = 0;
        for (NameAndId target : targets(context)) {
            if (!state.canManage(actor(context.getSource()), target.id())) continue;
            ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayer(target.id());
            if (player != null) {
                // Marks the kick in room state with a deadline 120,000 ms (two minutes) past the
                // current time, set just before the connection is dropped.
                state.markKicked(target.id(), target.name(), System.currentTimeMillis() + 120_000L);
                player.connection.disconnect(Component.literal(reason));
                state.audit().record(actorName(context.getSource()), "kick", target.name(), reason, true);
                // Sends the sanction to DirectoryClient under the target's UUID string with the
                // kind "kick".
                DirectoryClient.recordSanction(target.id().toString(), "kick");
                count++;
            }
        }
        return report(context, count, "플레이어를 퇴장시켰습니다.");
    }

    /**
     * Like kick, only online, manageable targets receive the warning and are counted. Unlike kick
     * and ban, it sends nothing to DirectoryClient.
     */
    private static int warn(CommandContext<CommandSourceStack> context, String reason) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.WARN);
        if (state == null) return 0;
        int count = 0;
        for (NameAndId target : targets(context)) {
            if (!state.canManage(actor(context.getSource()), target.id())) continue;
            ServerPlayer player = context.getSource().getServer().getPlayerList().getPlayer(target.id());
            if (player != null) {
                // "§e" is Minecraft's legacy yellow colour code, so the tag and reason appear in
                // yellow.
                player.sendSystemMessage(Component.literal("§e[EvmeLin 경고] " + reason));
                state.audit().record(actorName(context.getSource()), "warn", target.name(), reason, true);
                count++;
            }
        }
        return report(context, count, "경고를 전달했습니다.");
    }

    /**
     * Zero minutes needs PERMANENT_BAN and anything else needs TEMP_BAN, so a caller with only
     * TEMP_BAN cannot ban permanently. The expiry is computed once before the loop, so every
     * target gets the same end time: minutes = 30 gives now + 1,800 seconds.
     */
    private static int ban(CommandContext<CommandSourceStack> context, int minutes, String reason) throws CommandSyntaxException {
        RoomState state = require(context, minutes == 0 ? RoomPermission.PERMANENT_BAN : RoomPermission.TEMP_BAN);
        if (state == null) return 0;
        Date expires = minutes == 0 ? null : Date.from(Instant.now().plusSeconds(minutes * 60L));
        int count = 0;
        for (NameAndId target : targets(context)) {
            if (!state.canManage(actor(context.getSource()), target.id())) continue;
            // Adds the ban entry whether or not the target is online, and counts every manageable
            // target. A null expiry makes the vanilla entry permanent.
            context.getSource().getServer().getPlayerList().getBans().add(new UserBanListEntry(target, new Date(),
                    actorName(context.getSource()), expires, reason));
            ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayer(target.id());
            if (online != null) online.connection.disconnect(Component.literal(reason));
            // The audit record and the DirectoryClient sanction share one label, "ban" or
            // "temp_ban", chosen by whether minutes is 0.
            state.audit().record(actorName(context.getSource()), minutes == 0 ? "ban" : "temp_ban",
                    target.name(), reason, true);
            DirectoryClient.recordSanction(target.id().toString(), minutes == 0 ? "ban" : "temp_ban");
            count++;
        }
        return report(context, count, "플레이어를 차단했습니다.");
    }

    /**
     * Unlike the other sanctions, it does not call canManage. A target counts only when the ban
     * list actually held an entry to remove.
     */
    private static int unban(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.UNBAN);
        if (state == null) return 0;
        int count = 0;
        for (NameAndId target : targets(context)) {
            if (context.getSource().getServer().getPlayerList().getBans().remove(target)) {
                state.audit().record(actorName(context.getSource()), "unban", target.name(), "", true);
                count++;
            }
        }
        return report(context, count, "차단을 해제했습니다.");
    }

    /**
     * Also applies to offline targets, because it changes only room state. The deadline is in
     * milliseconds: 5 minutes gives now + 300,000.
     */
    private static int mute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.MUTE);
        if (state == null) return 0;
        int minutes = IntegerArgumentType.getInteger(context, "minutes");
        int count = 0;
        for (NameAndId target : targets(context)) {
            if (!state.canManage(actor(context.getSource()), target.id())) continue;
            state.mute(target.id(), target.name(), System.currentTimeMillis() + minutes * 60_000L);
            state.audit().record(actorName(context.getSource()), "mute", target.name(), minutes + " minutes", true);
            count++;
        }
        return report(context, count, "채팅을 제한했습니다.");
    }

    /**
     * Needs no RoomPermission; any caller can report once the state exists. The integer argument
     * is widened to long to match chatText's id.
     */
    private static int reportChat(CommandContext<CommandSourceStack> context) {
        RoomState state = state(context);
        if (state == null) return 0;
        long id = IntegerArgumentType.getInteger(context, "messageId");
        String text = state.chatText(id);
        // chatText answers a blank string for an id it no longer holds, so blank is treated as not
        // found.
        if (text.isBlank()) {
            context.getSource().sendFailure(Component.literal("최근 채팅에서 해당 메시지 ID를 찾지 못했습니다."));
            return 0;
        }
        String reason = StringArgumentType.getString(context, "reason");
        // The audit target is "#" plus the id, and the detail joins the reporter's reason with the
        // reported text.
        state.audit().record(actorName(context.getSource()), "chat_report", "#" + id, reason + " | " + text, true);
        context.getSource().sendSuccess(() -> Component.literal("메시지 #" + id + " 신고가 방 운영 기록에 접수되었습니다."), false);
        return 1;
    }

    /**
     * Adding does not call canManage, so any holder of WHITELIST can add any profile. Removing
     * also requires canManage on the target. Targets already in the requested state are neither
     * counted nor audited.
     */
    private static int whitelist(CommandContext<CommandSourceStack> context, boolean add) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.WHITELIST);
        if (state == null) return 0;
        int count = 0;
        UserWhiteList list = context.getSource().getServer().getPlayerList().getWhiteList();
        for (NameAndId target : targets(context)) {
            boolean changed = false;
            if (add && !list.isWhiteListed(target)) {
                list.add(new UserWhiteListEntry(target));
                count++;
                changed = true;
            } else if (!add && list.isWhiteListed(target)
                    && state.canManage(actor(context.getSource()), target.id())) {
                list.remove(target);
                count++;
                changed = true;
            }
            if (changed) {
                state.audit().record(actorName(context.getSource()),
                        add ? "whitelist_add" : "whitelist_remove", target.name(), "", true);
            }
        }
        return report(context, count, "화이트리스트를 변경했습니다.");
    }

    /**
     * canManage guards both directions. A target that is already op on op, or not op on deop, is
     * left out of the count and the audit.
     */
    private static int op(CommandContext<CommandSourceStack> context, boolean add) throws CommandSyntaxException {
        RoomState state = require(context, RoomPermission.VANILLA_OP);
        if (state == null) return 0;
        int count = 0;
        var list = context.getSource().getServer().getPlayerList();
        for (NameAndId target : targets(context)) {
            if (!state.canManage(actor(context.getSource()), target.id())) continue;
            boolean changed = false;
            if (add && !list.isOp(target)) {
                list.op(target);
                count++;
                changed = true;
            } else if (!add && list.isOp(target)) {
                list.deop(target);
                count++;
                changed = true;
            }
            if (changed) {
                state.audit().record(actorName(context.getSource()), add ? "op" : "deop",
                        target.name(), "", true);
            }
        }
        return report(context, count, add ? "OP를 부여했습니다." : "OP를 해제했습니다.");
    }

    /**
     * Shows at most the 10 entries that state.audit().recent returns and returns how many were
     * shown. An empty log still sends a success line but returns 0.
     */
    private static int audit(CommandContext<CommandSourceStack> context) {
        RoomState state = require(context, RoomPermission.VIEW_AUDIT);
        if (state == null) return 0;
        var entries = state.audit().recent(10);
        if (entries.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("아직 감사 기록이 없습니다."), false);
        } else {
            entries.forEach(line -> context.getSource().sendSuccess(() -> Component.literal(line), false));
        }
        return entries.size();
    }

    /**
     * Returns the number of addon statuses. When there are none, it sends an info line and returns
     * 0.
     */
    private static int addonList(CommandContext<CommandSourceStack> context) {
        RoomState state = require(context, RoomPermission.MANAGE_ADDONS);
        if (state == null) return 0;
        var statuses = AddonManager.get().statuses();
        if (statuses.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("설치된 EvmeLin 애드온이 없습니다."), false);
        }
        // Verified addons get a green "allowed" label and the rest a red "blocked" label, each
        // followed by the display name and the status message.
        statuses.forEach(status -> context.getSource().sendSuccess(() -> Component.literal(
                (status.verified() ? "§a[허용] " : "§c[차단] ") + status.displayName() + " - " + status.message()),
                false));
        return statuses.size();
    }

    /**
     * Rescans the addon folder and reports and audits the size of the collection the scan returns.
     * It audits with an empty target and "N files" as the detail.
     */
    private static int addonReload(CommandContext<CommandSourceStack> context) {
        RoomState state = require(context, RoomPermission.MANAGE_ADDONS);
        if (state == null) return 0;
        int count = AddonManager.get().scan().size();
        context.getSource().sendSuccess(() -> Component.literal("애드온 폴더를 다시 검사했습니다: " + count + "개"), false);
        state.audit().record(actorName(context.getSource()), "addon_reload", "", count + " files", true);
        return count;
    }

    /**
     * RoomState.get() gives null until the world is ready. This helper sends the failure message
     * itself, so callers just return 0 on null.
     */
    private static RoomState state(CommandContext<CommandSourceStack> context) {
        RoomState state = RoomState.get();
        if (state == null) {
            context.getSource().sendFailure(Component.literal("월드가 아직 준비되지 않았습니다."));
        }
        return state;
    }

    /**
     * Returns null in two cases, a missing state or a missing permission, and both have already
     * sent their own failure message. has() gets a null id for non-player callers, so it decides
     * what the console may do.
     */
    private static RoomState require(CommandContext<CommandSourceStack> context, RoomPermission permission) {
        RoomState state = state(context);
        if (state != null && !state.has(actor(context.getSource()), permission)) {
            context.getSource().sendFailure(Component.literal("EvmeLin 권한이 없습니다: " + permission));
            return null;
        }
        return state;
    }

    /**
     * A null id stands for any source not backed by a ServerPlayer, such as the server console.
     */
    private static UUID actor(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
    }

    /**
     * Uses the player's profile name, or "CONSOLE" to match the label status shows.
     */
    private static String actorName(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player.getGameProfile().name() : "CONSOLE";
    }

    /**
     * Resolves the "target" argument into one or more profiles. If resolution fails, the
     * CommandSyntaxException propagates out of the handler as a command error.
     */
    private static Collection<NameAndId> targets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return GameProfileArgument.getGameProfiles(context, "target");
    }

    /**
     * Turns a handler's count into its reply: 0 gives a generic failure, and 3 gives the success
     * text followed by "(3)". The true flag lets vanilla log the success and echo it to other
     * operators.
     */
    private static int report(CommandContext<CommandSourceStack> context, int count, String success) {
        if (count == 0) {
            context.getSource().sendFailure(Component.literal("대상을 변경하지 못했습니다. 상대 역할과 현재 상태를 확인하세요."));
        } else {
            context.getSource().sendSuccess(() -> Component.literal(success + " (" + count + ")"), true);
        }
        return count;
    }

    /**
     * Builds the permission suggestion list from the enum, so suggestions follow its declared
     * order and include any constants that are added.
     */
    private static String[] enumNames(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = values[i].name();
        return names;
    }
}
