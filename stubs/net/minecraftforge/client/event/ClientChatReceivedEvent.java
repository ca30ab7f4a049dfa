// Stands in for Forge's ClientChatReceivedEvent: a cancelled chat line is not shown.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public final class ClientChatReceivedEvent {
    private ClientChatReceivedEvent() {}

    public record Player(UUID getSender) {
        public static final CancellableEventBus<Player> BUS = new CancellableEventBus<>();
    }
}
