// Stands in for Minecraft's UserWhiteList.
package net.minecraft.server.players;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory only; Minecraft saves whitelist.json.
 */
public final class UserWhiteList {
    private final Set<UUID> ids = ConcurrentHashMap.newKeySet();

    public boolean isWhiteListed(NameAndId user) {
        return ids.contains(user.id());
    }

    public void add(UserWhiteListEntry entry) {
        ids.add(entry.user().id());
    }

    public void remove(NameAndId user) {
        ids.remove(user.id());
    }
}
