/*
 * Appends audit entries to audit.jsonl under the given root, one JSON object per line, and keeps
 * the 100 newest serialized entries in memory, newest first. record stamps the entry with the
 * current instant and pushes it onto the front of the deque. It then trims the deque and appends
 * the same JSON line to disk. Both public methods synchronize on the instance, so deque updates
 * and file appends from different threads do not interleave. A failed write is logged, and that
 * entry then exists only in memory.
 */
package dev.evmelin.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import dev.evmelin.EvmeLin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class AuditLog {
    /**
     * HTML escaping is off, so characters such as < and & in actor or detail text are written as
     * they are.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Path file;
    private final Deque<String> recent = new ArrayDeque<>();

    /**
     * Only resolves the path here; the file and its folder are created on the first record call.
     */
    AuditLog(Path root) {
        this.file = root.resolve("audit.jsonl");
    }

    public synchronized void record(String actor, String action, String target, String detail, boolean success) {
        JsonObject entry = new JsonObject();
        entry.addProperty("at", Instant.now().toString());
        entry.addProperty("actor", actor);
        entry.addProperty("action", action);
        entry.addProperty("target", target);
        entry.addProperty("detail", detail);
        entry.addProperty("success", success);
        String json = GSON.toJson(entry);
        recent.addFirst(json);
        while (recent.size() > 100) {
            recent.removeLast();
        }
        try {
            // Runs on every append, so writing still works if the folder was removed after the
            // first entry.
            Files.createDirectories(file.getParent());
            Files.writeString(file, json + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            EvmeLin.LOGGER.error("Could not append EvmeLin audit log", exception);
        }
    }

    /**
     * Returns at most limit entries from memory, newest first, in a new list. A zero or negative
     * limit yields an empty list, and entries from earlier sessions are never included.
     */
    public synchronized List<String> recent(int limit) {
        List<String> result = new ArrayList<>();
        for (String entry : recent) {
            if (result.size() >= limit) {
                break;
            }
            result.add(entry);
        }
        return result;
    }
}
