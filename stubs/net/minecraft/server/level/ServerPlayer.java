// Stands in for Minecraft's ServerPlayer: what it is sent is printed, and written to its socket.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.net.Socket;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile, @Nullable Socket socket) {
        super(profile);
        this.connection = new ServerGamePacketListenerImpl(server, this, socket);
    }

    public void sendSystemMessage(Component message) {
        connection.send(message.getString());
    }
}
