// Stands in for Minecraft's client: one instance, a task queue for the client thread, the screen,
// and the world or server the player is on.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.UUIDUtil;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.jspecify.annotations.Nullable;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public @Nullable LocalPlayer player;
    private @Nullable IntegratedServer singleplayerServer;
    private GameProfile profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID("Player"), "Player");

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Always queues here; Minecraft runs the task at once when it is called on the client thread
     * while no task is running.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on this thread, waiting for more until the given time has passed. */
    public void runTasks(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Runnable task = tasks.poll(); task != null || System.currentTimeMillis() < end;
                task = tasks.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
            if (task != null) task.run();
        }
    }

    public @Nullable ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Signs in under the name and shows the title screen. */
    public void start(String name) {
        profile = new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name);
        gui.setScreen(new TitleScreen());
    }

    /** Starts the integrated server for the world with this player as host, then joins it. */
    public void loadWorld(Path world) {
        IntegratedServer server = new IntegratedServer(world, profile);
        singleplayerServer = server;
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        player = new LocalPlayer(profile, new ClientPacketListener(server, server.getPlayerList().placeNewPlayer(profile, null)));
        gui.setScreen(null);
    }

    /** Leaves the server the player is on; an integrated server is stopped. */
    public void leaveWorld() {
        IntegratedServer server = singleplayerServer;
        if (server != null) {
            ServerStoppingEvent.BUS.post(new ServerStoppingEvent(server));
            server.stopServer();
        } else if (player != null) {
            player.connection.close();
        }
        singleplayerServer = null;
        player = null;
        gui.setScreen(new TitleScreen());
    }

    /** Connects to a server's port, sends the player's name, and prints what the server writes. */
    public void connect(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        ClientPacketListener connection = new ClientPacketListener(socket, profile);
        player = new LocalPlayer(profile, connection);
        gui.setScreen(null);
        Thread.ofVirtual().name("Client-Connection").start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("[" + profile.name() + "] " + line);
                }
            } catch (IOException closed) {
                // Disconnected.
            }
            System.out.println("[" + profile.name() + "] 서버와의 연결이 끊겼습니다.");
        });
    }

    /** Shows a chat line unless a listener of ClientChatReceivedEvent.Player cancels it. */
    public void receiveChat(UUID sender, String text) {
        if (player != null && !ClientChatReceivedEvent.Player.BUS.post(new ClientChatReceivedEvent.Player(sender))) {
            System.out.println("[채팅] " + text);
        }
    }
}
