/*
 * Staff roles, each with a numeric rank and a fixed permission set. Ranks order roles for
 * management checks elsewhere, and grants answers whether a role's set contains a permission.
 */
package dev.evmelin.state;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum RoomRole {
    PLAYER(0, EnumSet.noneOf(RoomPermission.class)),
    HELPER(10, EnumSet.of(RoomPermission.WARN, RoomPermission.MUTE, RoomPermission.VIEW_AUDIT)),
    MODERATOR(20, EnumSet.of(RoomPermission.WARN, RoomPermission.KICK, RoomPermission.TEMP_BAN,
            RoomPermission.MUTE, RoomPermission.WHITELIST, RoomPermission.CHANGE_GAME_MODE,
            RoomPermission.TELEPORT, RoomPermission.VIEW_AUDIT)),
    ADMIN(30, EnumSet.of(RoomPermission.WARN, RoomPermission.KICK, RoomPermission.TEMP_BAN,
            RoomPermission.PERMANENT_BAN, RoomPermission.UNBAN, RoomPermission.MUTE,
            RoomPermission.WHITELIST, RoomPermission.CHANGE_GAME_MODE, RoomPermission.TELEPORT,
            RoomPermission.CHANGE_WORLD, RoomPermission.GIVE_ITEMS, RoomPermission.SERVER_SETTINGS,
            RoomPermission.MANAGE_STAFF, RoomPermission.VIEW_AUDIT)),
    /**
     * OWNER's rank of 100 sits far above ADMIN's 30, and it receives every permission, including
     * any permission added later.
     */
    OWNER(100, EnumSet.allOf(RoomPermission.class));

    private final int rank;
    private final Set<RoomPermission> permissions;

    RoomRole(int rank, Set<RoomPermission> permissions) {
        this.rank = rank;
        // Copied into an immutable set, so the EnumSet built for each constant cannot change a
        // role's permissions afterwards.
        this.permissions = Set.copyOf(permissions);
    }

    public int rank() {
        return rank;
    }

    public boolean grants(RoomPermission permission) {
        return permissions.contains(permission);
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " moderator " parses to MODERATOR. An unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    public static RoomRole parse(String value) {
        return RoomRole.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
