/*
 * Publishes the integrated server on LAN and lists it in the room directory, keeping stored
 * hosting settings in step. open records capacity, reuses or picks a port, publishes, saves
 * settings with auto-open switched on, then hands the room to DirectoryClient, sending any failure
 * text to the callback. closeManually switches auto-open off, removes the listing and stops LAN
 * publishing, while closeForWorldExit only removes the listing, leaving the saved auto-open flag
 * as it was.
 */
package dev.evmelin.client;

import dev.evmelin.EvmeLin;
import dev.evmelin.state.RoomCapacity;
import dev.evmelin.state.RoomState;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;

public final class RoomHostingController {
    private RoomHostingController() {}

    public static void open(IntegratedServer integratedServer, String roomName, int maxPlayers,
            boolean broadcasterAllowed, Consumer<String> callback) {
        // Stored first; the directory later receives the value read back from RoomCapacity, not
        // the raw argument.
        RoomCapacity.set(maxPlayers);
        int port;
        try {
            // An already published server keeps its current port, so reopening a listing does not
            // change the address.
            port = integratedServer.isPublished() ? integratedServer.getPort() : findFreePort();
        } catch (IOException exception) {
            callback.accept("내부 서버 포트를 준비하지 못했습니다."); return;
        }
        // The || short-circuits, so publishServer is called only when the server is not yet
        // published.
        boolean opened = integratedServer.isPublished()
                || integratedServer.publishServer(MinecraftServer.MultiplayerScope.LAN, false, port);
        if (!opened) { callback.accept("내부 LAN 서버를 열지 못했습니다."); return; }
        var settings = RoomState.get();
        // The fourth argument is the auto-open flag, set true here so the room can be reopened by
        // autoOpen later.
        if (settings != null) settings.configureHosting(roomName, maxPlayers, broadcasterAllowed, true);
        DirectoryClient.openRoom(roomName, RoomCapacity.get(), broadcasterAllowed, port, callback);
    }

    public static void closeManually() {
        var settings = RoomState.get();
        if (settings != null) settings.configureHosting(settings.roomName(), settings.maxPlayers(), settings.broadcasterAllowed(), false);
        DirectoryClient.unpublish();
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server != null && server.isPublished()) server.unpublishServer();
    }

    public static void closeForWorldExit() { DirectoryClient.unpublish(); }

    public static void autoOpen(IntegratedServer integratedServer) {
        var settings = RoomState.get();
        if (!shouldAutoOpen()) return;
        open(integratedServer, settings.roomName(), settings.maxPlayers(), settings.broadcasterAllowed(),
                result -> EvmeLin.LOGGER.info("EvmeLin auto-open: {}", result));
    }

    public static boolean shouldAutoOpen() {
        var settings = RoomState.get();
        // A blank room ID means no room is currently listed, so auto-open never runs while a
        // listing is active.
        return settings != null && settings.autoOpenEnabled() && DirectoryClient.roomId().isBlank();
    }

    public static void setBroadcasterAllowed(boolean allowed) {
        var settings = RoomState.get();
        if (settings != null) settings.configureHosting(settings.roomName(), settings.maxPlayers(), allowed, settings.autoOpenEnabled());
        DirectoryClient.updateBroadcasterAllowed(allowed);
    }

    private static int findFreePort() throws IOException {
        // Port 0 lets the OS choose an unused port; the socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }
}
