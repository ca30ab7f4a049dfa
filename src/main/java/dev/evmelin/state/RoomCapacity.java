/*
 * Process-wide player cap, clamped to 2 through 64.
 */
package dev.evmelin.state;

public final class RoomCapacity {
    public static final int MIN = 2;
    public static final int MAX = 64;
    private static volatile int value = 8;

    private RoomCapacity() {}

    public static int get() {
        return value;
    }

    public static void set(int requested) {
        // Clamps rather than rejects: set(100) stores 64 and set(0) stores 2.
        value = Math.max(MIN, Math.min(MAX, requested));
    }
}
