/*
 * Refuses block breaking, block placing and entity attacks by server-side players whom the current
 * RoomState marks as newcomer-protected, returning true when the action is denied. Each denial may
 * also send the player a notice, at most one per 1500 ms per player.
 */
package dev.evmelin.safety;

import dev.evmelin.state.RoomState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;

public final class SafetyEvents {
    /**
     * Time in milliseconds of the last notice per player. A player never warned reads as 0, so the
     * first denial always sends one.
     */
    private static final Map<UUID, Long> LAST_NOTICE = new ConcurrentHashMap<>();

    private SafetyEvents() {
    }

    public static boolean onBreak(BlockEvent.BreakEvent event) {
        return deny(event.getPlayer());
    }

    public static boolean onPlace(BlockEvent.EntityPlaceEvent event) {
        return event.getEntity() instanceof Player player && deny(player);
    }

    public static boolean onAttack(AttackEntityEvent event) {
        return deny(event.getEntity());
    }

    private static boolean deny(Player player) {
        // Client-side player objects and a missing room state never deny.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        RoomState state = RoomState.get();
        if (state == null || !state.isNewcomerProtected(player.getUUID())) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - LAST_NOTICE.getOrDefault(player.getUUID(), 0L) > 1500L) {
            LAST_NOTICE.put(player.getUUID(), now);
            serverPlayer.sendSystemMessage(Component.literal("§e입장 보호 시간에는 공격과 블록 변경을 할 수 없습니다."));
        }
        return true;
    }
}
