/*
 * Keeps a client-side set of player UUIDs whose chat the user has chosen to block, stored as
 * pretty-printed JSON under the Forge config folder. The set is read once when the class
 * initializes, each toggle rewrites the whole file, and onChat reports whether a player chat
 * message comes from a blocked sender.
 */
package dev.evmelin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.evmelin.EvmeLin;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class PersonalBlockList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<Set<UUID>>() {}.getType();
    /**
     * Loaded during static initialization; load swallows every failure, so a missing or broken
     * file gives an empty set instead of a class-init error.
     */
    private static final Set<UUID> BLOCKED = load();

    private PersonalBlockList() {}

    public static synchronized boolean toggle(UUID profile) {
        // add returns false when the UUID is already present, so a second toggle removes it: true
        // means now blocked, false means now unblocked.
        boolean blocked = BLOCKED.add(profile);
        if (!blocked) BLOCKED.remove(profile);
        // Saving inside the synchronized method means the set cannot change while Gson writes it
        // out.
        save();
        return blocked;
    }

    public static synchronized boolean isBlocked(UUID profile) { return BLOCKED.contains(profile); }

    public static boolean onChat(ClientChatReceivedEvent.Player event) {
        return isBlocked(event.getSender());
    }

    private static Set<UUID> load() {
        Path file = file();
        if (!Files.isRegularFile(file)) return new HashSet<>();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Set<UUID> values = GSON.fromJson(reader, TYPE);
            // Gson yields null for an empty file; copying into a HashSet also guarantees a mutable
            // set whatever Set type Gson built.
            return values == null ? new HashSet<>() : new HashSet<>(values);
        } catch (Exception e) {
            EvmeLin.LOGGER.warn("Could not load personal block list", e);
            return new HashSet<>();
        }
    }

    private static void save() {
        Path file = file();
        try {
            // Creates the evmelin folder on first save; failures are only logged, so the in-memory
            // set still applies for the session.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { GSON.toJson(BLOCKED, TYPE, writer); }
        } catch (Exception e) { EvmeLin.LOGGER.warn("Could not save personal block list", e); }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("evmelin").resolve("blocked-players.json");
    }
}
