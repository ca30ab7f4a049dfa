// Stands in for Minecraft's ConnectScreen: connects at once, or says why it could not.
package net.minecraft.client.gui.screens;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ConnectScreen {
    private ConnectScreen() {}

    /**
     * Connects synchronously, unlike Minecraft, which shows a connecting screen first.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, Object transferState) {
        try {
            minecraft.connect(address.host(), address.port());
        } catch (IOException exception) {
            System.out.println("[접속 실패] " + data.name() + ": " + exception.getMessage());
        }
    }
}
