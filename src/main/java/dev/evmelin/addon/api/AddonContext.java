/*
 * Describes what an addon is given in onLoad: its id, a data directory and logger, and
 * registration points for commands, server start and stop, and player join and leave listeners.
 */
package dev.evmelin.addon.api;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public interface AddonContext {
    String id();
    Path dataDirectory();
    Logger logger();
    void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> registrar);
    void onServerStarted(Consumer<MinecraftServer> listener);
    void onServerStopping(Consumer<MinecraftServer> listener);
    void onPlayerJoined(Consumer<ServerPlayer> listener);
    void onPlayerLeft(Consumer<ServerPlayer> listener);
}
