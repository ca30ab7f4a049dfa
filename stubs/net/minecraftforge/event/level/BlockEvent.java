// Stands in for Forge's BlockEvent break and place events.
package net.minecraftforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public final class BlockEvent {
    private BlockEvent() {}

    /**
     * Carries only the player, unlike Forge's event, which also gives the level, position and
     * block state.
     */
    public record BreakEvent(Player getPlayer) {
        public static final CancellableEventBus<BreakEvent> BUS = new CancellableEventBus<>();
    }

    public record EntityPlaceEvent(Entity getEntity) {
        public static final CancellableEventBus<EntityPlaceEvent> BUS = new CancellableEventBus<>();
    }
}
