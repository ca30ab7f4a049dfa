// Stands in for Minecraft's ClientPacketListener: the link to the integrated server, or a socket.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class ClientPacketListener {
    private final @Nullable MinecraftServer server;
    private final @Nullable ServerPlayer local;
    private final @Nullable Socket socket;
    private final GameProfile profile;

    public ClientPacketListener(MinecraftServer server, ServerPlayer local) {
        this.server = server;
        this.local = local;
        this.socket = null;
        this.profile = local.getGameProfile();
    }

    /**
     * Logs in by sending the bare player name as one text line instead of Minecraft's login
     * packets.
     */
    public ClientPacketListener(Socket socket, GameProfile profile) throws IOException {
        this.server = null;
        this.local = null;
        this.socket = socket;
        this.profile = profile;
        send(profile.name());
    }

    /** On the integrated server every online player; a remote server tells of none but oneself. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        if (server == null) return List.of(new PlayerInfo(profile));
        // Built from the server's player list on each call, not from the player info packets
        // Minecraft keeps.
        return server.getPlayerList().getPlayers().stream().map(p -> new PlayerInfo(p.getGameProfile())).toList();
    }

    /** A host that its own server has disconnected sends nothing more. */
    public void sendCommand(String command) {
        if (server == null) send("/" + command);
        else if (server.getPlayerList().getPlayers().contains(local)) server.runCommand(local, command);
        else System.out.println("[" + profile.name() + "] 서버와의 연결이 끊겼습니다.");
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    private void send(String line) {
        try {
            new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
        } catch (IOException exception) {
            System.out.println("[" + profile.name() + "] 보내지 못했습니다: " + exception.getMessage());
        }
    }
}
