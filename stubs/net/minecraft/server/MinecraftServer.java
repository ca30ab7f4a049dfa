// Stands in for Minecraft's MinecraftServer: a world folder, its host, its players and commands.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.ServerChatEvent;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
    private final Path worldFolder;
    private final GameProfile singleplayerProfile;
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public MinecraftServer(Path worldFolder, GameProfile singleplayerProfile) {
        this.worldFolder = worldFolder;
        this.singleplayerProfile = singleplayerProfile;
    }

    public enum MultiplayerScope { LAN }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return dispatcher;
    }

    public @Nullable ServerPlayer hostPlayer() {
        return playerList.getPlayer(singleplayerProfile.id());
    }

    /** The server thread is the client's here: tasks from other threads wait for it. */
    public void execute(Runnable task) {
        Minecraft.getInstance().execute(task);
    }

    /** Runs a command as the player, or as the console for null; a syntax error is shown to it. */
    public void runCommand(@Nullable ServerPlayer player, String command) {
        CommandSourceStack source = new CommandSourceStack(this, player);
        // Only syntax errors are caught; an exception thrown by a command propagates, whereas
        // Minecraft reports it as a failed command.
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
        }
    }

    /** Posts the chat event and broadcasts the message unless a listener cancelled it. */
    public void chat(ServerPlayer player, String text) {
        ServerChatEvent event = new ServerChatEvent(player, text,
                Component.literal("<" + player.getGameProfile().name() + "> " + text));
        if (!ServerChatEvent.BUS.post(event)) playerList.broadcastChatMessage(event.getMessage(), player);
    }

    /** Disconnects every player; the world itself is saved by its listeners. */
    public void stopServer() {
        playerList.getPlayers().forEach(player -> player.connection.disconnect(Component.literal("서버가 종료되었습니다.")));
    }
}
