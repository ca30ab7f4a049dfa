/*
 * Registers all of EvmeLin's event listeners from the mod constructor. They cover command
 * registration, server start and stop, player login and logout, chat, and block break, block place
 * and entity attack events. Each handler passes the event on to room state, safety checks, the
 * add-on manager, the relay service or, on the physical client only, the client bootstrap. Add-ons
 * are scanned at the end of construction, so the add-on hooks these listeners call work through
 * the add-ons that scan loaded.
 */
package dev.evmelin;

import com.mojang.logging.LogUtils;

import dev.evmelin.addon.AddonManager;
import dev.evmelin.client.ClientBootstrap;
import dev.evmelin.command.RoomCommands;
import dev.evmelin.relay.RelayTunnelService;
import dev.evmelin.safety.SafetyEvents;
import dev.evmelin.state.RoomState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Wires every listener from the constructor, so the registration order here is the order in which
 * EvmeLin reacts on each bus.
 */
@Mod(EvmeLin.MOD_ID)
public final class EvmeLin {
    public static final String MOD_ID = "evmelin";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EvmeLin() {
        // Built-in room commands go onto the dispatcher before any add-on commands.
        RegisterCommandsEvent.BUS.addListener(e -> {
            RoomCommands.register(e);
            AddonManager.get().registerCommands(e.getDispatcher());
        });
        ServerStartedEvent.BUS.addListener(e -> {
            RoomState.open(e.getServer());
            AddonManager.get().onServerStarted(e.getServer());
            // The client bootstrap runs last, after room state and add-ons have started, and only
            // on the physical client.
            if (FMLEnvironment.dist == Dist.CLIENT) ClientBootstrap.onIntegratedServerStarted(e.getServer());
        });
        ServerStoppingEvent.BUS.addListener(e -> {
            // Stopping reverses the start order: the client hook runs first, then add-ons, then
            // relay tunnels, and room state closes last.
            if (FMLEnvironment.dist == Dist.CLIENT) ClientBootstrap.onIntegratedServerStopping(e.getServer());
            AddonManager.get().onServerStopping(e.getServer());
            RelayTunnelService.get().stopAll();
            RoomState.close();
        });
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            RoomState.onPlayerLogin(e);
            // Add-on join and leave hooks accept only a ServerPlayer, so other player entities
            // reach only RoomState.
            if (e.getEntity() instanceof ServerPlayer sp) AddonManager.get().onPlayerJoined(sp);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            RoomState.onPlayerLogout(e);
            if (e.getEntity() instanceof ServerPlayer sp) AddonManager.get().onPlayerLeft(sp);
        });
        ServerChatEvent.BUS.addListener(RoomState::onServerChat);
        BlockEvent.BreakEvent.BUS.addListener(SafetyEvents::onBreak);
        BlockEvent.EntityPlaceEvent.BUS.addListener(SafetyEvents::onPlace);
        AttackEntityEvent.BUS.addListener(SafetyEvents::onAttack);
        AddonManager.get().scan();
        if (FMLEnvironment.dist == Dist.CLIENT) ScreenEvent.Init.Post.BUS.addListener(ClientBootstrap::onScreenInit);
    }
}
