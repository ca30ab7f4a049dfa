// Stands in for Minecraft's IntegratedServer: publishing listens on a loopback port, where each
// connection sends its player name, then command lines ("/...") or chat lines.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public final class IntegratedServer extends MinecraftServer {
    private volatile @Nullable ServerSocket lan;

    public IntegratedServer(Path worldFolder, GameProfile host) {
        super(worldFolder, host);
    }

    public boolean isPublished() {
        return lan != null;
    }

    public int getPort() {
        ServerSocket socket = lan;
        return socket == null ? -1 : socket.getLocalPort();
    }

    public boolean publishServer(MultiplayerScope scope, boolean cheats, int port) {
        try {
            ServerSocket socket = new ServerSocket();
            // Binds to loopback only, so other machines cannot join, unlike Minecraft's LAN
            // publishing; scope and cheats are ignored.
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            lan = socket;
            Thread.ofVirtual().name("LAN-Accept").start(() -> accept(socket));
            System.out.println("[서버] LAN 포트 " + port + "에 공개했습니다.");
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public void unpublishServer() {
        ServerSocket socket = lan;
        lan = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    @Override
    public void stopServer() {
        unpublishServer();
        super.stopServer();
    }

    private void accept(ServerSocket socket) {
        try {
            while (true) {
                Socket client = socket.accept();
                Thread.ofVirtual().name("LAN-Player").start(() -> serve(client));
            }
        } catch (IOException closed) {
            // Unpublished.
        }
    }

    private void serve(Socket socket) {
        ServerPlayer player = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Each client sends plain text lines, its name first, rather than using Minecraft's
            // network protocol.
            String name = in.readLine();
            if (name == null || name.isBlank()) return;
            CompletableFuture<ServerPlayer> login = new CompletableFuture<>();
            GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name.strip()), name.strip());
            execute(() -> login.complete(getPlayerList().placeNewPlayer(profile, socket)));
            player = login.join();
            if (player == null) return;
            ServerPlayer joined = player;
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String text = line;
                execute(() -> {
                    if (text.startsWith("/")) runCommand(joined, text.substring(1));
                    else chat(joined, text);
                });
            }
        } catch (IOException closed) {
            // The client left.
        } finally {
            ServerPlayer left = player;
            if (left != null) execute(() -> getPlayerList().remove(left));
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
