// Stands in for Minecraft's UserBanListEntry: a null expiry never ends.
package net.minecraft.server.players;

import java.util.Date;

import org.jspecify.annotations.Nullable;

public record UserBanListEntry(NameAndId user, Date created, String source, @Nullable Date expires, String reason) {
    public boolean hasExpired() {
        return expires != null && !expires.after(new Date());
    }
}
