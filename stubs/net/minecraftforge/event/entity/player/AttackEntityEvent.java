// Stands in for Forge's AttackEntityEvent.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/**
 * Has no target, unlike Forge's event, whose getTarget() gives the entity being attacked.
 */
public record AttackEntityEvent(Player getEntity) {
    public static final CancellableEventBus<AttackEntityEvent> BUS = new CancellableEventBus<>();
}
