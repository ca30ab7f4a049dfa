// Stands in for Minecraft's PlayerList: online players, bans checked at login, whitelist and ops.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final UserBanList bans = new UserBanList();
    private final UserWhiteList whiteList = new UserWhiteList();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Refuses a banned player; otherwise an older session of the same player is disconnected, the
     * player added and the login posted.
     */
    public @Nullable ServerPlayer placeNewPlayer(GameProfile profile, @Nullable Socket socket) {
        // Only bans are checked, and the whitelist is not consulted, unlike Minecraft, which also
        // refuses players missing from an enabled whitelist.
        UserBanListEntry ban = bans.get(profile.id());
        if (ban != null) {
            String refusal = "이 서버에서 차단되었습니다. 사유: " + ban.reason();
            System.out.println("[" + profile.name() + "] 접속 거부: " + refusal);
            if (socket != null) {
                try (socket; PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                    out.println("접속 거부: " + refusal);
                } catch (IOException ignored) {
                    // The client is gone already.
                }
            }
            return null;
        }
        ServerPlayer older = getPlayer(profile.id());
        if (older != null) older.connection.disconnect(Component.literal("다른 곳에서 접속했습니다."));
        ServerPlayer player = new ServerPlayer(server, profile, socket);
        // No player limit is enforced, unlike Minecraft's server-full refusal.
        players.add(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    /** Sends the line to every player on a socket and shows it in the local client's chat. */
    public void broadcastChatMessage(Component message, ServerPlayer sender) {
        String plain = message.getString().replaceAll("§.", "");
        for (ServerPlayer player : players) {
            if (player != server.hostPlayer()) player.connection.send(plain);
        }
        Minecraft.getInstance().receiveChat(sender.getUUID(), plain);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public UserBanList getBans() {
        return bans;
    }

    public UserWhiteList getWhiteList() {
        return whiteList;
    }

    public boolean isOp(NameAndId user) {
        // Ops carry no permission level here.
        return ops.contains(user.id());
    }

    public void op(NameAndId user) {
        ops.add(user.id());
    }

    public void deop(NameAndId user) {
        ops.remove(user.id());
    }
}
