// Stands in for Minecraft's UserBanList: expired entries are dropped when looked up.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Kept in memory only; Minecraft saves it to a JSON file.
 */
public final class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new ConcurrentHashMap<>();

    public void add(UserBanListEntry entry) {
        entries.put(entry.user().id(), entry);
    }

    public boolean remove(NameAndId user) {
        return entries.remove(user.id()) != null;
    }

    public @Nullable UserBanListEntry get(UUID id) {
        UserBanListEntry entry = entries.get(id);
        if (entry != null && entry.hasExpired()) {
            entries.remove(id);
            return null;
        }
        return entry;
    }
}
