// Stands in for Minecraft's ServerGamePacketListenerImpl: a player's link, a socket or none.
package net.minecraft.server.network;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final @Nullable Socket socket;
    private final @Nullable PrintWriter out;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, @Nullable Socket socket) {
        this.server = server;
        this.player = player;
        this.socket = socket;
        PrintWriter writer = null;
        try {
            if (socket != null) writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // A socket that is already closed gets nothing written.
        }
        this.out = writer;
    }

    /** Prints the line for this player, with colour codes left out, and writes it to the socket. */
    public void send(String text) {
        String plain = text.replaceAll("§.", "");
        System.out.println("[" + player.getGameProfile().name() + "] " + plain);
        if (out != null) out.println(plain);
    }

    public void disconnect(Component reason) {
        send("연결 끊김: " + reason.getString());
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        server.getPlayerList().remove(player);
    }
}
