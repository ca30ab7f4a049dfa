// Stands in for Minecraft's LocalPlayer: what it is sent is printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(GameProfile profile, ClientPacketListener connection) {
        super(profile);
        this.connection = connection;
    }

    /**
     * Prints to standard output; Minecraft shows it in the chat.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getGameProfile().name() + "] " + message.getString().replaceAll("§.", ""));
    }
}
