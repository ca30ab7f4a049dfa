// Stands in for Minecraft's UserWhiteListEntry.
package net.minecraft.server.players;

public record UserWhiteListEntry(NameAndId user) {
}
