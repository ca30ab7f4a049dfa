// Stands in for Minecraft's ServerAddress: "host:port", 25565 when no port is given.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String value) {
        int colon = value.lastIndexOf(':');
        // Bad ports throw; Minecraft returns INVALID.
        return colon < 0 ? new ServerAddress(value, 25565)
                : new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }
}
