/*
 * Mutable, Gson-serialized data for one known player: role, per-permission overrides, mute and
 * kick deadlines, and the last-seen time.
 */
package dev.evmelin.state;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerRecord {
    public UUID uuid;
    public String name;
    public RoomRole role = RoomRole.PLAYER;
    /**
     * An entry here beats the role in has, and an explicit false denies even a permission that the
     * role grants.
     */
    public Map<RoomPermission, Boolean> overrides = new EnumMap<>(RoomPermission.class);
    /**
     * Epoch-millisecond deadlines; the default 0 lies in the past, so it means not muted and no
     * cooldown.
     */
    public long mutedUntilEpochMillis;
    public long kickCooldownUntilEpochMillis;
    public long lastSeenEpochMillis;

    public PlayerRecord() {}

    public PlayerRecord(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.lastSeenEpochMillis = System.currentTimeMillis();
    }

    public boolean has(RoomPermission permission) {
        Boolean override = overrides.get(permission);
        return override != null ? override : role.grants(permission);
    }
}
