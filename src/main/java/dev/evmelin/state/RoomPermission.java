package dev.evmelin.state;

/**
 * What a room role may do; RoomRole lists the ones each role grants, and PlayerRecord overrides
 * them per player.
 */
public enum RoomPermission {
    /**
     * Names are typed as-is in /room permission and printed in refusals, so a rename changes both.
     */
    KICK,
    WARN,
    TEMP_BAN,
    PERMANENT_BAN,
    UNBAN,
    MUTE,
    WHITELIST,
    CHANGE_GAME_MODE,
    TELEPORT,
    CHANGE_WORLD,
    GIVE_ITEMS,
    SERVER_SETTINGS,
    MANAGE_STAFF,
    VANILLA_OP,
    CLOSE_ROOM,
    DIRECTORY_VISIBILITY,
    VIEW_AUDIT,
    MANAGE_ADDONS
}
