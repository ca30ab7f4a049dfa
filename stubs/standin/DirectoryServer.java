// Stand-in for the EvmeLin room directory and relay service, which can't be had here: rooms kept in memory.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The room directory (JSON under /v1, Bearer tokens) and the relay WebSockets on one port. Relay
 * frames to and from the host: type byte (1 OPEN, 2 DATA, 3 CLOSE), 16-byte peer id, payload.
 */
public final class DirectoryServer {
    private static final byte OPEN = 1, DATA = 2, CLOSE = 3;
    private static final Gson GSON = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = new ArrayList<>(), sanctions = new ArrayList<>();
    private final Javalin app;
    private volatile long clockOffset;

    /** What the owner sets; Gson builds it through the constructor, which keeps values in range. */
    private record Settings(String name, String description, String tag, String rules, int maxPlayers,
            int rulesVersion, boolean locked, boolean broadcasterAllowed, boolean listed, int inviteTtlHours,
            boolean oneTimeInvite) {
        Settings {
            name = cut(name, 64);
            description = cut(description, 120);
            tag = cut(tag, 24);
            rules = cut(rules, 240);
            maxPlayers = Math.clamp(maxPlayers, 2, 64);
            rulesVersion = Math.max(1, rulesVersion);
            inviteTtlHours = Math.clamp(inviteTtlHours, 1, 168);
        }
    }

    private static final class Room {
        String id, ownerToken, inviteCode;
        Settings settings = new Settings("", "", "생존", "", 8, 1, false, false, false, 24, false);
        boolean inviteUsed;
        long inviteExpiresAt;
        WsContext host;
        Set<String> joinTokens = ConcurrentHashMap.newKeySet();
        Map<String, Peer> peers = new ConcurrentHashMap<>(); // by WebSocket session id
    }

    /** A joiner's relay socket; key is its 16-byte peer id in hex. */
    private record Peer(Room room, String key, WsContext ws) {}

    private static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private DirectoryServer(int port) {
        app = Javalin.create(config -> config.showJavalinBanner = false);
        app.exception(Exception.class, (e, ctx) -> reply(ctx, e instanceof Refused r ? r.status : 400,
                Map.of("error", e instanceof Refused ? e.getMessage() : "잘못된 요청입니다.")));
        app.post("/v1/rooms", this::register);
        app.get("/v1/rooms", ctx -> reply(ctx, 200, Map.of("rooms", rooms.values().stream()
                .filter(r -> r.settings.listed()).sorted(Comparator.comparing(r -> r.settings.name())).map(this::entry).toList())));
        app.get("/v1/rooms/{id}", ctx -> {
            Room room = room(ctx.pathParam("id"));
            if (!room.settings.listed()) throw new Refused(404, "방을 찾을 수 없습니다.");
            reply(ctx, 200, entry(room));
        });
        app.patch("/v1/rooms/{id}", ctx -> {
            Room room = owned(ctx, ctx.pathParam("id"));
            synchronized (room) {
                int ttl = room.settings.inviteTtlHours();
                apply(room, body(ctx));
                if (ttl != room.settings.inviteTtlHours()) room.inviteExpiresAt = now() + room.settings.inviteTtlHours() * 3600L;
                reply(ctx, 200, hostView(room));
            }
        });
        app.delete("/v1/rooms/{id}", ctx -> {
            Room room = owned(ctx, ctx.pathParam("id"));
            rooms.remove(room.id);
            WsContext host;
            synchronized (room) { host = room.host; room.host = null; }
            dropPeers(room);
            if (host != null) host.closeSession();
            ctx.status(204);
        });
        app.post("/v1/rooms/{id}/join", ctx -> {
            Room room = room(ctx.pathParam("id"));
            synchronized (room) {
                checkJoinable(room);
                String token = token(24);
                room.joinTokens.add(token);
                reply(ctx, 200, Map.of("joinToken", token));
            }
        });
        app.post("/v1/rooms/{id}/sanctions", ctx -> {
            Room room = owned(ctx, ctx.pathParam("id"));
            JsonObject body = body(ctx);
            UUID.fromString(text(body, "playerUuid", 36));
            if (!Set.of("kick", "ban", "temp_ban").contains(text(body, "action", 16))) throw new Refused(400, "알 수 없는 제재입니다.");
            body.addProperty("roomId", room.id);
            synchronized (sanctions) { sanctions.add(body); }
            reply(ctx, 201, Map.of("message", "제재 기록을 저장했습니다."));
        });
        app.post("/v1/invites/{code}", this::invite);
        app.post("/v1/reports", ctx -> {
            JsonObject body = body(ctx);
            room(text(body, "roomId", 64));
            if (text(body, "category", 24).isBlank()) throw new Refused(400, "신고 분류를 고르세요.");
            body.addProperty("detail", text(body, "detail", 240));
            int number;
            synchronized (reports) { reports.add(body); number = reports.size(); }
            reply(ctx, 201, Map.of("message", "신고가 접수되었습니다. 접수 번호 " + number + "번, 운영진이 검토합니다."));
        });
        app.wsBeforeUpgrade("/v1/relay/{room}/host", ctx -> owned(ctx, ctx.pathParam("room")));
        app.ws("/v1/relay/{room}/host", ws -> {
            ws.onConnect(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                if (room == null) { ctx.closeSession(1008, "room gone"); return; }
                ctx.enableAutomaticPings(15, TimeUnit.SECONDS);
                WsContext old;
                synchronized (room) { old = room.host; room.host = ctx; }
                if (old != null) { dropPeers(room); old.closeSession(); }
            });
            ws.onBinaryMessage(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                if (room == null || ctx.length() < 17) return;
                byte type = ctx.data()[ctx.offset()];
                String key = HexFormat.of().formatHex(ctx.data(), ctx.offset() + 1, ctx.offset() + 17);
                Peer peer = room.peers.values().stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
                if (peer == null) return;
                if (type == DATA) send(peer.ws, ByteBuffer.wrap(ctx.data(), ctx.offset() + 17, ctx.length() - 17));
                if (type == CLOSE && room.peers.remove(peer.ws.sessionId()) != null) peer.ws.closeSession();
            });
            ws.onClose(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                if (room == null) return;
                synchronized (room) {
                    if (room.host == null || !room.host.sessionId().equals(ctx.sessionId())) return;
                    room.host = null;
                }
                dropPeers(room);
            });
        });
        app.wsBeforeUpgrade("/v1/relay/{room}/join", ctx -> {
            Room room = room(ctx.pathParam("room"));
            synchronized (room) {
                if (!room.joinTokens.remove(String.valueOf(ctx.header("Authorization")).replaceFirst("^Bearer ", ""))) {
                    throw new Refused(401, "입장 토큰이 올바르지 않거나 이미 쓰였습니다.");
                }
                checkJoinable(room);
            }
        });
        app.ws("/v1/relay/{room}/join", ws -> {
            ws.onConnect(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                if (room == null || room.host == null) { ctx.closeSession(1011, "host offline"); return; }
                ctx.enableAutomaticPings(15, TimeUnit.SECONDS);
                Peer peer = new Peer(room, token(16), ctx);
                room.peers.put(ctx.sessionId(), peer);
                sendHost(peer, OPEN, ByteBuffer.allocate(0));
            });
            ws.onBinaryMessage(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                Peer peer = room == null ? null : room.peers.get(ctx.sessionId());
                if (peer != null) sendHost(peer, DATA, ByteBuffer.wrap(ctx.data(), ctx.offset(), ctx.length()));
            });
            ws.onClose(ctx -> {
                Room room = rooms.get(ctx.pathParam("room"));
                Peer peer = room == null ? null : room.peers.remove(ctx.sessionId());
                if (peer != null) sendHost(peer, CLOSE, ByteBuffer.allocate(0));
            });
        });
        app.start("127.0.0.1", port);
    }

    public static void main(String[] args) {
        DirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("EvmeLin directory stand-in: http://127.0.0.1:" + server.port());
    }

    /** Starts on the loopback address; port 0 takes a free port. */
    public static DirectoryServer start(int port) {
        return new DirectoryServer(port);
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    /** Moves the directory's clock forward, so that tests can see invite codes expire. */
    public void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    private void register(Context ctx) {
        Room room = new Room();
        apply(room, body(ctx));
        if (room.settings.name().isBlank()) throw new Refused(400, "방 이름이 필요합니다.");
        room.id = token(6);
        room.ownerToken = token(24);
        room.inviteExpiresAt = now() + room.settings.inviteTtlHours() * 3600L;
        synchronized (rooms) {
            do room.inviteCode = token(3).toUpperCase(); while (rooms.values().stream().anyMatch(r -> r.inviteCode.equals(room.inviteCode)));
            rooms.put(room.id, room);
        }
        JsonObject body = hostView(room);
        body.addProperty("ownerToken", room.ownerToken);
        reply(ctx, 201, body);
    }

    /** Unlisted rooms are found this way only; a one-time code works once. */
    private void invite(Context ctx) {
        String code = ctx.pathParam("code").strip().toUpperCase();
        Room room = rooms.values().stream().filter(r -> r.inviteCode.equals(code)).findFirst()
                .orElseThrow(() -> new Refused(404, "초대 코드를 찾을 수 없습니다."));
        synchronized (room) {
            if (room.inviteUsed) throw new Refused(410, "이미 사용된 일회용 초대 코드입니다.");
            if (now() > room.inviteExpiresAt) throw new Refused(410, "만료된 초대 코드입니다.");
            room.inviteUsed = room.settings.oneTimeInvite();
            reply(ctx, 200, entry(room));
        }
    }

    /** A room's players are its host and its open join tunnels. */
    private static void checkJoinable(Room room) {
        int players = 1 + room.peers.size();
        if (room.settings.locked()) throw new Refused(403, "방장이 긴급 잠금으로 새 입장을 막았습니다.");
        if (room.host == null) throw new Refused(503, "방장이 중계에 연결되어 있지 않습니다.");
        int max = room.settings.maxPlayers();
        if (players >= max) throw new Refused(409, "방이 가득 찼습니다 (" + players + "/" + max + "명).");
    }

    /** Fields given in the body replace the room's settings; the others stay. */
    private static void apply(Room room, JsonObject body) {
        JsonObject merged = GSON.toJsonTree(room.settings).getAsJsonObject();
        body.entrySet().forEach(field -> merged.add(field.getKey(), field.getValue()));
        room.settings = GSON.fromJson(merged, Settings.class);
    }

    /** A room as the directory lists it. */
    private JsonObject entry(Room room) {
        JsonObject json = GSON.toJsonTree(room.settings).getAsJsonObject();
        json.addProperty("id", room.id);
        json.addProperty("players", 1 + room.peers.size());
        return json;
    }

    private JsonObject hostView(Room room) {
        JsonObject json = entry(room);
        json.addProperty("inviteCode", room.inviteCode);
        json.addProperty("inviteExpiresAt", room.inviteExpiresAt);
        return json;
    }

    private Room room(String id) {
        Room room = rooms.get(id);
        if (room == null) throw new Refused(404, "방을 찾을 수 없습니다.");
        return room;
    }

    private Room owned(Context ctx, String id) {
        Room room = room(id);
        if (!("Bearer " + room.ownerToken).equals(ctx.header("Authorization"))) throw new Refused(401, "방장 인증에 실패했습니다.");
        return room;
    }

    private static void dropPeers(Room room) {
        for (String session : List.copyOf(room.peers.keySet())) {
            Peer peer = room.peers.remove(session);
            if (peer != null) peer.ws.closeSession();
        }
    }

    private static void sendHost(Peer peer, byte type, ByteBuffer payload) {
        WsContext host = peer.room.host;
        if (host == null) return;
        send(host, ByteBuffer.allocate(17 + payload.remaining()).put(type).put(HexFormat.of().parseHex(peer.key)).put(payload).flip());
    }

    /** Sends block and are serialised per socket, since several peers' threads write to one host. */
    private static void send(WsContext ws, ByteBuffer bytes) {
        synchronized (ws) {
            try {
                if (ws.session.isOpen()) ws.send(bytes);
            } catch (Exception ignored) {
                // The socket closed meanwhile; its close handler tidies up.
            }
        }
    }

    private long now() {
        return System.currentTimeMillis() / 1000L + clockOffset;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static JsonObject body(Context ctx) {
        JsonObject body = GSON.fromJson(ctx.body(), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static String text(JsonObject body, String key, int max) {
        return cut(body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "", max);
    }

    private static String cut(String value, int max) {
        String text = value == null ? "" : value.strip();
        return text.substring(0, Math.min(max, text.length()));
    }

    private static void reply(Context ctx, int status, Object body) {
        ctx.status(status).contentType("application/json").result(GSON.toJson(body));
    }
}
