/*
 * Carries TCP connections through a WebSocket relay, as a host side and a join side that share one
 * singleton instance. The host side keeps one WebSocket to the relay and carries many peers over
 * it. Each binary message starts with a type byte and a 16-byte peer id, and OPEN, DATA and CLOSE
 * open, feed and close a loopback socket to the local port. The join side binds a loopback port,
 * accepts one local client, and then pipes that client's raw bytes to and from a second WebSocket
 * with no envelope. Fields are volatile and changes go through the instance lock. Callbacks from
 * an ended tunnel compare identity before stopping anything, so they never tear down its
 * replacement.
 */
package dev.evmelin.relay;

import dev.evmelin.EvmeLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayTunnelService {
    private static final byte OPEN = 1;
    private static final byte DATA = 2;
    private static final byte CLOSE = 3;
    /**
     * One type byte plus a 16-byte peer id, with the payload starting right after it. A DATA frame
     * carrying 5 bytes is therefore 22 bytes long, and HostListener drops any message shorter than
     * this.
     */
    private static final int ENVELOPE_BYTES = 17;
    private static final RelayTunnelService INSTANCE = new RelayTunnelService();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /**
     * Open peer sockets on the host side, keyed by the 32-character hex form of the 16-byte peer
     * id, so byte arrays with the same contents find the same entry.
     */
    private final Map<String, Socket> hostPeers = new ConcurrentHashMap<>();
    /**
     * Replaced or set to null under the lock; listeners compare their own WebSocket against it to
     * tell whether they still belong to the live host tunnel.
     */
    private volatile WebSocket hostWebSocket;
    private volatile ServerSocket joinServer;
    /**
     * The one accepted local client of the current join tunnel; stopJoin(Socket) uses it as the
     * identity of that tunnel.
     */
    private volatile Socket joinSocket;
    private volatile WebSocket joinWebSocket;
    /**
     * Last readable state, overwritten by whichever side changed most recently; host and join
     * share it.
     */
    private volatile String status = "중지됨";

    public static RelayTunnelService get() {
        return INSTANCE;
    }

    /**
     * Replaces any running host tunnel, then blocks on join() until the relay completes the
     * WebSocket handshake, holding the lock throughout. Any failure, including a rejected token or
     * the 8-second timeout, becomes a false result carrying the deepest cause's message instead of
     * being thrown.
     */
    public synchronized StartResult startHost(URI base, String roomId, String ownerToken, int localPort) {
        stopHost();
        try {
            URI uri = relayUri(base, "/v1/relay/" + roomId + "/host");
            hostWebSocket = HTTP.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .header("Authorization", "Bearer " + ownerToken)
                    .buildAsync(uri, new HostListener(localPort))
                    .join();
            status = "온라인 · 내장 중계 연결됨";
            return new StartResult(true, status);
        } catch (Exception exception) {
            status = "내장 중계 연결 실패: " + rootMessage(exception);
            EvmeLin.LOGGER.error("Could not connect the embedded relay host", exception);
            return new StartResult(false, status);
        }
    }

    /**
     * Replaces any running join tunnel and returns a loopback port picked by the system through
     * port 0, where the local client must connect. The relay WebSocket is opened only after that
     * client arrives, and a bind failure is thrown to the caller.
     */
    public synchronized int startJoin(URI base, String roomId, String joinToken) throws IOException {
        stopJoin();
        joinServer = new ServerSocket();
        // A backlog of 1 fits the single local connection this tunnel serves.
        joinServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        int port = joinServer.getLocalPort();
        status = "방 연결 준비됨";
        // Captured so the accept thread can later check whether this server is still the current
        // one.
        ServerSocket server = joinServer;
        Thread.ofVirtual().name("EvmeLin-Join-Accept").start(() -> acceptJoin(server, base, roomId, joinToken));
        return port;
    }

    public synchronized void stopAll() {
        stopJoin();
        stopHost();
        status = "중지됨";
    }

    public String status() {
        return status;
    }

    /**
     * Runs on its own virtual thread: it accepts exactly one local connection, opens the join
     * WebSocket, then stays in copyLocalToWebSocket until the local side ends. Closing the server
     * from stopJoin makes accept throw, which lands in the catch below.
     */
    private void acceptJoin(ServerSocket server, URI base, String roomId, String joinToken) {
        try {
            Socket local = server.accept();
            local.setTcpNoDelay(true);
            joinSocket = local;
            URI uri = relayUri(base, "/v1/relay/" + roomId + "/join");
            WebSocket webSocket = HTTP.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(8))
                    .header("Authorization", "Bearer " + joinToken)
                    .buildAsync(uri, new JoinListener(local))
                    .join();
            joinWebSocket = webSocket;
            status = "온라인 · 방에 연결됨";
            // Blocks this thread for the whole session; by the time it returns, its finally block
            // has closed the WebSocket and stopped the join side if this socket still owned it.
            copyLocalToWebSocket(local, webSocket, false, null);
        } catch (Exception exception) {
            synchronized (this) {
                // A newer startJoin or stopAll closed this server: what came after it is left alone.
                if (joinServer != server) {
                    return;
                }
                status = "방 연결 실패: " + rootMessage(exception);
                EvmeLin.LOGGER.warn("EvmeLin join tunnel stopped", exception);
                stopJoin();
            }
        }
    }

    /**
     * Handles an OPEN frame by connecting a loopback socket to the local port with a 5-second
     * timeout. It then starts a virtual thread that forwards the socket's bytes to the relay as
     * DATA frames. A repeated OPEN for an id already present is ignored.
     */
    private void openHostPeer(byte[] id, int localPort) {
        String key = HexFormat.of().formatHex(id);
        if (hostPeers.containsKey(key)) {
            return;
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort), 5000);
            socket.setTcpNoDelay(true);
            hostPeers.put(key, socket);
            // The key always has 32 characters, since ids are cut to 16 bytes before reaching
            // here, so the 8-character prefix is safe.
            Thread.ofVirtual()
                    .name("EvmeLin-Host-Peer-" + key.substring(0, 8))
                    .start(() -> copyLocalToWebSocket(socket, hostWebSocket, true, id));
        } catch (IOException exception) {
            // Tells the relay at once that this peer could not be opened, so the remote side does
            // not wait on it.
            sendHostFrame(CLOSE, id, new byte[0]);
            EvmeLin.LOGGER.warn("Could not connect relay peer to the integrated server", exception);
        }
    }

    /**
     * Handles a DATA frame; bytes for an id that is unknown or already closed are dropped. A
     * failed write closes the peer and sends CLOSE to the relay.
     */
    private void writeHostPeer(byte[] id, byte[] payload) {
        String key = HexFormat.of().formatHex(id);
        Socket socket = hostPeers.get(key);
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(payload);
            socket.getOutputStream().flush();
        } catch (IOException exception) {
            closeHostPeer(id, true);
        }
    }

    /**
     * Removing before closing means a second close for the same id finds no socket. notifyRelay is
     * false when the relay itself sent CLOSE, so no CLOSE is echoed back.
     */
    private void closeHostPeer(byte[] id, boolean notifyRelay) {
        Socket socket = hostPeers.remove(HexFormat.of().formatHex(id));
        closeQuietly(socket);
        if (notifyRelay) {
            sendHostFrame(CLOSE, id, new byte[0]);
        }
    }

    /**
     * Pumps bytes from a local socket to the relay until end of stream or an error. In host mode
     * (envelope true), each chunk becomes a DATA frame for id through sendHostFrame, which uses
     * hostWebSocket rather than the webSocket argument. In join mode, each chunk is sent raw and
     * awaited, so at most one send is pending.
     */
    private void copyLocalToWebSocket(Socket socket, WebSocket webSocket, boolean envelope, byte[] id) {
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = socket.getInputStream()) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // A fresh array per chunk, so the next read into buffer cannot change bytes
                // already handed on.
                byte[] payload = Arrays.copyOf(buffer, read);
                if (envelope) {
                    sendHostFrame(DATA, id, payload);
                } else {
                    webSocket.sendBinary(ByteBuffer.wrap(payload), true).join();
                }
            }
        } catch (Exception ignored) {
            // The peer closing the local socket is routine.
        } finally {
            // Host mode ends only this peer and tells the relay. Join mode closes the whole
            // WebSocket and stops the join side if this socket still owns it.
            if (envelope && id != null) {
                closeHostPeer(id, true);
            } else {
                try {
                    webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "local closed");
                } catch (Exception ignored) {
                    // Already closed or cancelled.
                }
                stopJoin(socket);
            }
        }
    }

    /**
     * Synchronized, and each send is awaited, because the WebSocket takes one send at a time and
     * fails any other that comes while one is pending. A failed send means the relay is gone,
     * which its listener reports.
     */
    private synchronized void sendHostFrame(byte type, byte[] id, byte[] payload) {
        WebSocket webSocket = hostWebSocket;
        if (webSocket == null || webSocket.isOutputClosed()) {
            return;
        }
        byte[] frame = new byte[ENVELOPE_BYTES + payload.length];
        frame[0] = type;
        System.arraycopy(id, 0, frame, 1, 16);
        System.arraycopy(payload, 0, frame, ENVELOPE_BYTES, payload.length);
        // Turning a failed send into null keeps join from throwing into the reader or listener
        // thread that called this.
        webSocket.sendBinary(ByteBuffer.wrap(frame), true).exceptionally(error -> null).join();
    }

    /**
     * Clears hostWebSocket before closing it, so the old listener's onClose no longer matches in
     * hostClosed and cannot overwrite the status, and sendHostFrame stops sending at once. Closing
     * each peer socket then ends its copy thread.
     */
    private synchronized void stopHost() {
        WebSocket webSocket = hostWebSocket;
        hostWebSocket = null;
        if (webSocket != null) {
            try {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "host stopped");
            } catch (Exception ignored) {
                // Already closed.
            }
        }
        for (Socket socket : hostPeers.values()) {
            closeQuietly(socket);
        }
        hostPeers.clear();
    }

    /**
     * Uses the same pattern for the join side: the field is nulled first so listener callbacks
     * treat the old tunnel as stale. Closing the socket ends the copy loop, and closing the server
     * makes a pending accept fail, after which acceptJoin sees joinServer changed and returns.
     */
    private synchronized void stopJoin() {
        WebSocket webSocket = joinWebSocket;
        joinWebSocket = null;
        if (webSocket != null) {
            try {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "join stopped");
            } catch (Exception ignored) {
                // Already closed.
            }
        }
        closeQuietly(joinSocket);
        joinSocket = null;
        closeQuietly(joinServer);
        joinServer = null;
    }

    /**
     * Stops the join side only while local is still its socket, so an ended tunnel never stops a
     * newer one. The first check takes no lock: startHost holds it through a handshake that may
     * need the thread reporting the end of a tunnel that is already stopped.
     */
    private void stopJoin(Socket local) {
        if (joinSocket == local) {
            synchronized (this) {
                if (joinSocket == local) {
                    stopJoin();
                }
            }
        }
    }

    /**
     * The relay ended this host WebSocket: its peers are closed, unless it was already replaced.
     * The first check takes no lock, as in stopJoin(Socket).
     */
    private void hostClosed(WebSocket webSocket, String message) {
        if (hostWebSocket == webSocket) {
            synchronized (this) {
                if (hostWebSocket == webSocket) {
                    stopHost();
                    status = message;
                }
            }
        }
    }

    /**
     * Keeps only host and port from base and swaps the scheme: https gives wss and anything else
     * gives ws, so any path or query on base is dropped.
     */
    private static URI relayUri(URI base, String path) {
        String scheme = "https".equalsIgnoreCase(base.getScheme()) ? "wss" : "ws";
        return URI.create(scheme + "://" + base.getAuthority() + path);
    }

    /**
     * Follows getCause to the end of the chain, which skips wrappers such as the
     * CompletionException thrown by join(). It falls back to the class name when that last cause
     * has no message.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Best-effort shutdown.
        }
    }

    /**
     * started tells whether the host WebSocket connected; message is the status text set at that
     * moment.
     */
    public record StartResult(boolean started, String message) {
    }

    /**
     * Joins fragmented binary messages into one array before passing them to receive. It requests
     * one message at a time, so the next arrives only after the current one is handled.
     */
    private abstract static class BinaryListener implements WebSocket.Listener {
        private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

        @Override
        public void onOpen(WebSocket webSocket) {
            webSocket.request(1);
        }

        @Override
        public final CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Copied out because the WebSocket may reuse data once this method returns; returning
            // null signals that this method is done with it.
            byte[] part = new byte[data.remaining()];
            data.get(part);
            // Fragments accumulate until last is true, then the buffer is reset for the next
            // message.
            synchronized (fragments) {
                fragments.writeBytes(part);
                if (last) {
                    byte[] message = fragments.toByteArray();
                    fragments.reset();
                    receive(message);
                }
            }
            webSocket.request(1);
            return null;
        }

        protected abstract void receive(byte[] message);
    }

    private final class HostListener extends BinaryListener {
        private final int localPort;

        private HostListener(int localPort) {
            this.localPort = localPort;
        }

        @Override
        protected void receive(byte[] message) {
            // Messages shorter than the envelope are dropped, and an unknown type byte is ignored.
            if (message.length < ENVELOPE_BYTES) {
                return;
            }
            byte type = message[0];
            byte[] id = Arrays.copyOfRange(message, 1, ENVELOPE_BYTES);
            if (type == OPEN) {
                openHostPeer(id, localPort);
            } else if (type == DATA) {
                writeHostPeer(id, Arrays.copyOfRange(message, ENVELOPE_BYTES, message.length));
            } else if (type == CLOSE) {
                closeHostPeer(id, false);
            }
        }

        /**
         * Either callback stops the host side, but only while this WebSocket is still the current
         * one.
         */
        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            hostClosed(webSocket, "중계 연결 끊김: " + statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            hostClosed(webSocket, "중계 연결 끊김: " + rootMessage(error));
        }
    }

    /**
     * Writes each relay message raw to the one local client. A write failure, a close or an error
     * stops the join side if this socket still owns it.
     */
    private final class JoinListener extends BinaryListener {
        private final Socket local;

        private JoinListener(Socket local) {
            this.local = local;
        }

        @Override
        protected void receive(byte[] message) {
            try {
                OutputStream output = local.getOutputStream();
                output.write(message);
                output.flush();
            } catch (IOException exception) {
                stopJoin(local);
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            stopJoin(local);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            status = "방 연결 끊김: " + rootMessage(error);
            stopJoin(local);
        }
    }
}
