/*
 * Keeps the client side of the room directory. request builds each JSON call, send runs it on the
 * HTTP client's threads, answer turns any non-2xx reply into a Refused failure, and onClient hands
 * every callback to the game's client thread. The room this client hosts lives in hosted and is
 * guarded by the class lock together with generation. openRoom and unpublish both advance
 * generation, so a registration answered after a newer open or an unpublish deletes its own
 * listing instead of being kept. PATCH, DELETE and sanction calls need a hosted room and carry its
 * owner token, while prepareJoin blocks and records joinedRoomId for activeRoomId.
 */
package dev.evmelin.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.evmelin.EvmeLin;
import dev.evmelin.client.gui.RoomBrowserScreen;
import dev.evmelin.relay.RelayTunnelService;
import dev.evmelin.state.RoomState;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Talks to the EvmeLin room directory (JSON over HTTP) and starts the relay tunnels, which live at
 * the same address. Every call is sent off the caller's thread, except prepareJoin, and every
 * callback runs on the client thread.
 */
public final class DirectoryClient {
    /**
     * One shared Gson for request bodies and every answer; RoomEntry fields are matched by the
     * JSON key names.
     */
    private static final Gson GSON = new Gson();
    /**
     * Shared by the async and blocking calls; this 5 s connect limit is separate from the 10 s
     * per-request limit set in request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * A concurrent set, so hideRoom and isRoomHidden may run on different threads. The set is
     * private and only ever added to here, so a hidden id stays hidden for the life of the
     * process.
     */
    private static final Set<String> HIDDEN_ROOMS = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only under the class lock, which the synchronized static getters also take.
     */
    private static @Nullable HostedRoom hosted;
    /**
     * Volatile, so a value written by prepareJoin on one thread is seen by activeRoomId on
     * another; it is never reset here.
     */
    private static volatile String joinedRoomId = "";
    /** Bumped by every open and unpublish, so that a registration answered too late is dropped. */
    private static int generation;

    private DirectoryClient() {}

    /**
     * One room as the directory lists it; pingMillis is -1 while measuring, -2 when unreachable,
     * else milliseconds.
     */
    public record RoomEntry(String id, String name, String description, String tag, int players, int maxPlayers,
            boolean locked, boolean broadcasterAllowed, String rules, int rulesVersion, long pingMillis) {
        /**
         * Records are immutable, so a new entry is built with every other field copied.
         */
        public RoomEntry withPing(long ping) {
            return new RoomEntry(id, name, description, tag, players, maxPlayers, locked, broadcasterAllowed,
                    rules, rulesVersion, ping);
        }
    }

    /**
     * What POST /v1/rooms returns for an opened room; ownerToken goes with the PATCH, DELETE and
     * sanction calls, and inviteExpiresAt is in epoch seconds.
     */
    private record HostedRoom(String id, String ownerToken, String inviteCode, long inviteExpiresAt) {}

    /** The directory refused a request; the message is its reason. */
    private static final class Refused extends RuntimeException {
        private Refused(String reason) {
            super(reason);
        }
    }

    /**
     * Opens the browser with every room's ping at -1 (measuring), then times one small request per
     * room and hands the result to the screen; -2 when the room can't be reached.
     */
    public static void openBrowser(Screen parent) {
        // A missing rooms member makes the loop throw inside thenApply, so it reaches whenComplete
        // as a failure just like a network error.
        send(request("GET", "/v1/rooms", null, null)).thenApply(json -> {
            List<RoomEntry> rooms = new ArrayList<>();
            for (JsonElement room : json.getAsJsonArray("rooms")) {
                rooms.add(GSON.fromJson(room, RoomEntry.class).withPing(-1L));
            }
            return rooms;
        }).whenComplete((rooms, failure) -> onClient(() -> {
            if (failure != null) {
                // On failure the browser still opens, with no rooms and the reason as its message.
                Minecraft.getInstance().gui.setScreen(new RoomBrowserScreen(parent, List.of(), reason(failure)));
                return;
            }
            RoomBrowserScreen screen = new RoomBrowserScreen(parent, rooms, "");
            Minecraft.getInstance().gui.setScreen(screen);
            for (RoomEntry room : rooms) {
                // The start time is taken before the request is built and sent, so the ping covers
                // the full round trip; 42,000,000 ns elapsed gives 42 ms.
                long start = System.nanoTime();
                // One concurrent request per room against its detail path; the body is ignored and
                // only success or failure counts.
                send(request("GET", "/v1/rooms/" + path(room.id()), null, null)).whenComplete((json, error) -> {
                    // Any failure, including a non-2xx answer turned into Refused, shows as -2;
                    // integer division drops fractions, so a 0.8 ms reply shows 0.
                    long ping = error == null ? (System.nanoTime() - start) / 1_000_000L : -2L;
                    // Pings go to the screen created above, not to whatever screen is current when
                    // they arrive.
                    onClient(() -> screen.updatePing(room.id(), ping));
                });
            }
        }));
    }

    /**
     * Lists the room with the world's settings, then connects the relay host tunnel to the LAN
     * port. The callback gets the invite code, or the reason it failed.
     */
    public static void openRoom(String name, int maxPlayers, boolean broadcasterAllowed, int port,
            Consumer<String> callback) {
        // A room opened earlier is unlisted and its relay stopped before the new one is
        // registered.
        if (!roomId().isBlank()) {
            unpublish();
        }
        // The ticket is taken after that unpublish, which bumped generation itself; for example,
        // ticket 3 followed by an unpublish (generation 4) makes the answer to this POST stale.
        int ticket;
        synchronized (DirectoryClient.class) {
            ticket = ++generation;
        }
        // Captured before the POST is sent and reused for the relay tunnel below.
        String base = base();
        // Starts from the saved room settings, or an empty object when RoomState.get() is null,
        // then lays the form values on top.
        JsonObject body = settings(RoomState.get());
        body.addProperty("name", name);
        body.addProperty("maxPlayers", maxPlayers);
        body.addProperty("broadcasterAllowed", broadcasterAllowed);
        // The answer must carry id, ownerToken, inviteCode and inviteExpiresAt; a missing one
        // throws inside thenApply and reaches the callback through reason.
        send(request("POST", "/v1/rooms", body, null)).thenApply(json -> {
            HostedRoom room = new HostedRoom(json.get("id").getAsString(), json.get("ownerToken").getAsString(),
                    json.get("inviteCode").getAsString(), json.get("inviteExpiresAt").getAsLong());
            synchronized (DirectoryClient.class) {
                // A stale ticket means a newer open or an unpublish came first, so the listing
                // just made is deleted at once and the callback gets the cancellation message
                // instead of an invite.
                if (ticket != generation) {
                    delete(room);
                    throw new Refused("방 열기가 취소되었습니다.");
                }
                // Set under the same lock as the check, so no unpublish can run between them.
                hosted = room;
            }
            // Started outside the lock, with the room id, owner token and the LAN port to forward
            // to.
            RelayTunnelService.StartResult relay = RelayTunnelService.get()
                    .startHost(URI.create(base), room.id(), room.ownerToken(), port);
            if (!relay.started()) {
                // A relay that fails to start undoes the listing through unpublish, which also
                // bumps generation, and the relay's own message becomes the reason.
                unpublish();
                throw new Refused(relay.message());
            }
            return "방을 열었습니다. 초대 코드: " + room.inviteCode();
        }).whenComplete((message, failure) -> onClient(() -> callback.accept(failure == null ? message : reason(failure))));
    }

    /**
     * Empty string when nothing is hosted.
     */
    public static synchronized String roomId() {
        return hosted == null ? "" : hosted.id();
    }

    public static synchronized String inviteCode() {
        return hosted == null ? "" : hosted.inviteCode();
    }

    /** Epoch seconds. */
    public static synchronized long inviteExpiresAt() {
        // 0 when nothing is hosted.
        return hosted == null ? 0L : hosted.inviteExpiresAt();
    }

    /** Deletes the listing of the open room, if any, stops the relay and forgets the room. */
    public static void unpublish() {
        // The room is taken and cleared under the lock, but the DELETE is sent after the lock is
        // released.
        HostedRoom room;
        synchronized (DirectoryClient.class) {
            generation++;
            room = hosted;
            hosted = null;
        }
        if (room != null) {
            delete(room);
        }
        // Runs even when nothing was hosted.
        RelayTunnelService.get().stopAll();
    }

    /**
     * A PATCH with just this one field; nothing is sent when no room is hosted.
     */
    public static void updateBroadcasterAllowed(boolean allowed) {
        JsonObject body = new JsonObject();
        body.addProperty("broadcasterAllowed", allowed);
        update(body);
    }

    /**
     * Sends the full settings object, including the invite lifetime, so the answer's new invite
     * code and expiry replace the hosted ones.
     */
    public static void updateRoomSettings(RoomState state) {
        update(settings(state));
    }

    /** Reported without waiting, so the server thread that calls it never blocks. */
    public static void recordSanction(String playerUuid, String action) {
        // Taken under the lock, then used outside it; with no hosted room the sanction is dropped
        // silently.
        HostedRoom room;
        synchronized (DirectoryClient.class) {
            room = hosted;
        }
        if (room == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", playerUuid);
        body.addProperty("action", action);
        // A failure is only logged, so commands go on as normal when no directory is reachable.
        send(request("POST", "/v1/rooms/" + path(room.id()) + "/sanctions", body, room.ownerToken()))
                .whenComplete((json, failure) -> warnIfFailed("record a sanction", failure));
    }

    /** The room joined last through prepareJoin, else the open room, else "". */
    public static String activeRoomId() {
        // Read once from the volatile field, so the blank check and the returned value agree.
        String joined = joinedRoomId;
        return joined.isBlank() ? roomId() : joined;
    }

    public static void report(String roomId, String targetType, String target, String category, String detail,
            Consumer<String> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("roomId", roomId);
        body.addProperty("targetType", targetType);
        body.addProperty("target", target);
        body.addProperty("category", category);
        body.addProperty("detail", detail);
        // A refused report gives the directory's error text instead of the answer's message.
        send(request("POST", "/v1/reports", body, null)).thenApply(json -> json.get("message").getAsString())
                .whenComplete((message, failure) -> onClient(() -> callback.accept(failure == null ? message : reason(failure))));
    }

    public static boolean isRoomHidden(String id) {
        return HIDDEN_ROOMS.contains(id);
    }

    public static void hideRoom(String id) {
        // Only the local set changes; nothing is sent to the directory.
        HIDDEN_ROOMS.add(id);
    }

    public static void lookupInviteCode(String code, Consumer<RoomEntry> onFound, Consumer<String> onError) {
        // Keeps only ASCII letters and digits, then uppercases with Locale.ROOT so no locale
        // changes the letters; "ab-12 cd" becomes AB12CD, and null counts as empty.
        String clean = code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (clean.isEmpty()) {
            // This immediate error also goes through onClient, so onError always runs on the
            // client thread.
            onClient(() -> onError.accept("초대 코드를 입력하세요."));
            return;
        }
        // The answer is the room itself, parsed straight into a RoomEntry with ping -1.
        send(request("POST", "/v1/invites/" + clean, null, null))
                .thenApply(json -> GSON.fromJson(json, RoomEntry.class).withPing(-1L))
                .whenComplete((room, failure) -> onClient(() -> {
                    if (failure == null) {
                        onFound.accept(room);
                    } else {
                        onError.accept(reason(failure));
                    }
                }));
    }

    /**
     * Blocks: gets a join token and opens the join tunnel, whose local port the game connects to.
     * A refused join throws with the directory's reason.
     */
    public static int prepareJoin(RoomEntry room) throws Exception {
        // Captured before the request so the join tunnel uses the same address the join was sent
        // to.
        String base = base();
        HttpResponse<String> response;
        try {
            // Sent on the calling thread; an IOException is rethrown with the readable reason as
            // its message and the original kept as its cause.
            response = HTTP.send(request("POST", "/v1/rooms/" + path(room.id()) + "/join", null, null),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IOException(reason(exception), exception);
        }
        // answer throws Refused on a non-2xx reply, carrying the directory's reason out of this
        // method.
        String token = answer(response).get("joinToken").getAsString();
        int port = RelayTunnelService.get().startJoin(URI.create(base), room.id(), token);
        // Set only after startJoin returns, so a join that throws leaves activeRoomId unchanged.
        joinedRoomId = room.id();
        return port;
    }

    private static void update(JsonObject body) {
        HostedRoom room;
        synchronized (DirectoryClient.class) {
            room = hosted;
        }
        if (room == null) {
            return;
        }
        // The callback runs on an HTTP client thread, so the swap below takes the class lock
        // itself.
        send(request("PATCH", "/v1/rooms/" + path(room.id()), body, room.ownerToken())).whenComplete((json, failure) -> {
            warnIfFailed("update the room", failure);
            // hosted == room compares identity: if the room was replaced or unpublished while the
            // PATCH was in flight, the answer is ignored instead of bringing the old room back.
            synchronized (DirectoryClient.class) {
                // A new invite lifetime moves the expiry.
                if (failure == null && hosted == room) {
                    hosted = new HostedRoom(room.id(), room.ownerToken(), json.get("inviteCode").getAsString(),
                            json.get("inviteExpiresAt").getAsLong());
                }
            }
        });
    }

    /**
     * Only a log warning on failure; no retry is made.
     */
    private static void delete(HostedRoom room) {
        send(request("DELETE", "/v1/rooms/" + path(room.id()), null, room.ownerToken()))
                .whenComplete((json, failure) -> warnIfFailed("unlist the room", failure));
    }

    /**
     * Only the state's own fields are filled; null gives an empty object, which updateRoomSettings
     * then sends as an empty PATCH.
     */
    private static JsonObject settings(@Nullable RoomState state) {
        JsonObject json = new JsonObject();
        if (state != null) {
            json.addProperty("description", state.roomDescription());
            json.addProperty("rules", state.customRules());
            json.addProperty("rulesVersion", state.rulesVersion());
            json.addProperty("tag", state.roomTag());
            json.addProperty("listed", state.publicListed());
            json.addProperty("locked", state.emergencyLocked());
            json.addProperty("inviteTtlHours", state.inviteTtlHours());
            json.addProperty("oneTimeInvite", state.oneTimeInvite());
        }
        return json;
    }

    /** Read at each call, so the address can change while the game runs (tests set it). */
    private static String base() {
        // Surrounding spaces are stripped and one trailing slash is removed, so paths that start
        // with "/v1" never produce a double slash.
        String base = System.getProperty("evmelin.directory", "http://127.0.0.1:8787").strip();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String path(String segment) {
        // URLEncoder writes form encoding, where a space becomes +; swapping + for %20 makes it
        // valid in a path, so "my room" becomes my%20room, while a literal + was already %2B and a
        // slash becomes %2F.
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static HttpRequest request(String method, String path, @Nullable JsonObject body, @Nullable String token) {
        // Every request gets a 10 s total timeout and a JSON Accept header; method() needs a body
        // publisher, so calls without a body pass noBody.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .method(method, body == null
                        ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8));
        if (body != null) {
            builder.header("Content-Type", "application/json; charset=utf-8");
        }
        if (token != null) {
            // A bearer token is sent only by update, delete and recordSanction, the calls that act
            // on the hosted room.
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }

    private static CompletableFuture<JsonObject> send(HttpRequest request) {
        // answer runs on the response thread, so a refusal becomes a failed future that callers
        // see wrapped in CompletionException.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(DirectoryClient::answer);
    }

    /** The JSON body of a 2xx answer; any other answer throws with the directory's reason. */
    private static JsonObject answer(HttpResponse<String> response) {
        JsonObject json;
        try {
            // An empty or malformed body ends as an empty object, so the status check below always
            // has an object to read.
            json = GSON.fromJson(response.body(), JsonObject.class);
        } catch (JsonParseException exception) {
            json = null;
        }
        if (json == null) {
            json = new JsonObject();
        }
        // Integer division keeps the status class: 204 gives 2 and passes, 404 gives 4 and throws;
        // the error field is preferred, else the status code is quoted.
        if (response.statusCode() / 100 != 2) {
            throw new Refused(json.has("error") ? json.get("error").getAsString() : "디렉터리 오류 (HTTP " + response.statusCode() + ")");
        }
        return json;
    }

    /** The directory's reason when it refused, else why it could not be reached. */
    private static String reason(Throwable failure) {
        Throwable cause = failure;
        // Strips the CompletionException layers that async failures arrive in, stopping at one
        // with no cause.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof Refused) {
            return cause.getMessage();
        }
        // The first message down the chain; a connection refused has none, so its name stands in.
        String detail = cause.getClass().getSimpleName();
        // A message on an outer failure wins over one on its cause, so a wrapper's text hides any
        // deeper detail.
        for (Throwable next = cause; next != null; next = next.getCause()) {
            if (next.getMessage() != null) {
                detail = next.getMessage();
                break;
            }
        }
        return "디렉터리에 연결하지 못했습니다: " + detail;
    }

    private static void warnIfFailed(String what, @Nullable Throwable failure) {
        if (failure != null) {
            // Used by the calls that have no callback; the warning carries the same text that
            // reason gives players.
            EvmeLin.LOGGER.warn("Could not {} in the EvmeLin directory: {}", what, reason(failure));
        }
    }

    private static void onClient(Runnable task) {
        // Queues the task on the game's client thread; every callback in this class goes through
        // here.
        Minecraft.getInstance().execute(task);
    }
}
