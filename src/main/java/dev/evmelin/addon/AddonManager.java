/*
 * Finds .rraddon zip archives in a game-directory folder and checks each one with an Ed25519
 * signature over its manifest and jar, using the key from a bundled certificate. It then copies
 * the jar into a cache and starts the add-on's entrypoint in its own class loader. Each add-on
 * registers callbacks through its LoadedAddon context, and the public on* methods send events to
 * them in load order. Each callback is wrapped so that a failure is logged without stopping the
 * rest. A scan first unloads every add-on, and its result is published as an immutable status
 * snapshot.
 */
package dev.evmelin.addon;

import com.google.gson.Gson;
import com.mojang.brigadier.CommandDispatcher;

import dev.evmelin.EvmeLin;
import dev.evmelin.addon.api.AddonContext;
import dev.evmelin.addon.api.EvmeLinAddon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class AddonManager {
    private static final AddonManager INSTANCE = new AddonManager();
    private static final Gson GSON = new Gson();
    /**
     * Cap for addon.jar: 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    private static final long MAX_ENTRY_BYTES = 32L * 1024 * 1024;

    /**
     * Replaced as a whole by each scan, so statuses() can read it without taking the lock.
     */
    private volatile List<AddonStatus> statuses = List.of();
    /**
     * Guarded by this instance's lock; its order is the sorted scan order, which sets callback
     * order.
     */
    private final List<LoadedAddon> loaded = new ArrayList<>();

    public static AddonManager get() {
        return INSTANCE;
    }

    public Path directory() {
        return FMLPaths.GAMEDIR.get().resolve("evmelin-addons");
    }

    /**
     * A rescan unloads every add-on first, so nothing from an earlier scan stays active. Archives
     * are sorted by full path string, which gives a stable load order. A bad archive becomes a
     * blocked status and does not stop the scan. A failure while listing is only logged, and the
     * snapshot keeps whatever was collected up to that point.
     */
    public synchronized List<AddonStatus> scan() {
        unloadAll();
        List<AddonStatus> found = new ArrayList<>();
        try {
            Files.createDirectories(directory());
            try (Stream<Path> paths = Files.list(directory())) {
                paths.filter(p -> p.getFileName().toString().endsWith(".rraddon"))
                        .sorted(Comparator.comparing(Path::toString))
                        .forEach(p -> found.add(verifyAndLoad(p)));
            }
        } catch (Exception e) {
            EvmeLin.LOGGER.error("Could not scan EvmeLin add-ons", e);
        }
        statuses = List.copyOf(found);
        return statuses;
    }

    public List<AddonStatus> statuses() {
        return statuses;
    }

    /**
     * Returns a status instead of throwing: any exception in reading, parsing, verifying or
     * loading turns into a blocked entry with its message.
     */
    private AddonStatus verifyAndLoad(Path path) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // The manifest is capped at 128 KiB and the signature file at 16 KiB; only the jar
            // gets the large cap.
            byte[] manifest = readRequired(zip, "addon.json", 128 * 1024);
            byte[] payload = readRequired(zip, "addon.jar", MAX_ENTRY_BYTES);
            // The signature entry is Base64 text, and trim drops surrounding whitespace such as a
            // trailing newline. Malformed Base64 throws and ends up as a blocked status.
            byte[] signature = Base64.getDecoder().decode(new String(readRequired(zip, "signature.ed25519", 16 * 1024), StandardCharsets.US_ASCII).trim());
            AddonDescriptor descriptor = GSON.fromJson(new String(manifest, StandardCharsets.UTF_8), AddonDescriptor.class);
            // The description is optional; the id must match validId, and name, version and
            // entrypoint must be non-blank.
            if (descriptor == null || !validId(descriptor.id()) || blank(descriptor.name()) || blank(descriptor.version()) || blank(descriptor.entrypoint())) {
                throw new SecurityException("invalid addon.json");
            }
            // The signature covers the manifest, a zero separator byte, then the jar.
            Signature verifier = Signature.getInstance("Ed25519");
            // The key is read again from the bundled certificate for every archive.
            verifier.initVerify(loadPublicKey());
            verifier.update(manifest);
            verifier.update((byte) 0);
            verifier.update(payload);
            if (!verifier.verify(signature)) throw new SecurityException("signature mismatch");

            Path cache = directory().resolve(".verified-cache");
            Files.createDirectories(cache);
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // so id "chat-log" with version "1.2 beta" gives chat-log-1.2_beta.jar.
            Path jar = cache.resolve(descriptor.id() + "-" + descriptor.version().replaceAll("[^A-Za-z0-9._-]", "_") + ".jar");
            Files.write(jar, payload);
            // Parent is this mod's loader, so add-on classes resolve the EvmeLinAddon API from
            // the same class as this check.
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, AddonManager.class.getClassLoader());
            try {
                // Initialising the class runs its static initialisers, and a no-argument
                // constructor reachable from here is required.
                Object instance = Class.forName(descriptor.entrypoint(), true, loader).getDeclaredConstructor().newInstance();
                // The catch below closes the loader before rejecting, so a wrong entrypoint does
                // not keep the jar open.
                if (!(instance instanceof EvmeLinAddon addon)) {
                    throw new SecurityException("entrypoint does not implement EvmeLinAddon");
                }
                LoadedAddon runtime = new LoadedAddon(descriptor, loader, addon);
                // onLoad runs before the add-on joins the loaded list. If it throws, the add-on is
                // never added, and any callbacks it already registered are dropped with the
                // context.
                addon.onLoad(runtime);
                loaded.add(runtime);
            } catch (Exception e) {
                // A missing entry class, a failing constructor or onLoad closes it as well.
                loader.close();
                throw e;
            }
            // Only this path returns a status with a descriptor and verified set to true.
            return new AddonStatus(path, descriptor, true, "서명 확인 · 활성화됨");
        } catch (Exception e) {
            EvmeLin.LOGGER.warn("Blocked add-on {}: {}", path.getFileName(), e.getMessage());
            // A blocked status has no descriptor, so displayName falls back to the file name.
            return new AddonStatus(path, null, false, e.getMessage() == null ? "검증 실패" : e.getMessage());
        }
    }

    /**
     * Runs each add-on's callbacks in load order and, within an add-on, in registration order. A
     * throwing callback is logged and the next one still runs.
     */
    public synchronized void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        loaded.forEach(a -> a.commands.forEach(c -> safe(a, () -> c.accept(dispatcher))));
    }

    public synchronized void onServerStarted(MinecraftServer server) {
        loaded.forEach(a -> a.serverStarted.forEach(c -> safe(a, () -> c.accept(server))));
    }

    public synchronized void onServerStopping(MinecraftServer server) {
        loaded.forEach(a -> a.serverStopping.forEach(c -> safe(a, () -> c.accept(server))));
    }

    /**
     * Called only with a ServerPlayer, one call per login.
     */
    public synchronized void onPlayerJoined(ServerPlayer player) {
        loaded.forEach(a -> a.playerJoined.forEach(c -> safe(a, () -> c.accept(player))));
    }

    public synchronized void onPlayerLeft(ServerPlayer player) {
        loaded.forEach(a -> a.playerLeft.forEach(c -> safe(a, () -> c.accept(player))));
    }

    /**
     * Each add-on gets onUnload before its class loader is closed, and a failing close is ignored
     * so the rest still unload.
     */
    private synchronized void unloadAll() {
        for (LoadedAddon addon : loaded) {
            safe(addon, addon.addon::onUnload);
            try { addon.loader.close(); } catch (IOException ignored) {}
        }
        loaded.clear();
    }

    /**
     * Catches Exception but not Error, so an Error from add-on code still propagates to the
     * caller.
     */
    private static void safe(LoadedAddon addon, ThrowingRunnable runnable) {
        try { runnable.run(); }
        catch (Exception e) { EvmeLin.LOGGER.error("EvmeLin add-on {} failed", addon.descriptor.id(), e); }
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to safe.
     */
    @FunctionalInterface private interface ThrowingRunnable { void run() throws Exception; }

    /**
     * getSize returns -1 when the size is unknown, which passes the first check, so the capped
     * read is what enforces the limit. For example, with a 16 KiB maximum at most 16,385 bytes are
     * read, and 16,385 is rejected.
     */
    private static byte[] readRequired(ZipFile zip, String name, long maximum) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory() || entry.getSize() > maximum) {
            throw new SecurityException("missing or oversized " + name);
        }
        try (InputStream input = zip.getInputStream(entry)) {
            // One byte past the maximum tells an oversized entry, so no more than that is read.
            byte[] bytes = input.readNBytes((int) maximum + 1);
            if (bytes.length > maximum) throw new SecurityException("oversized " + name);
            return bytes;
        }
    }

    /**
     * Rebuilds the certificate's public key as an Ed25519 key from its encoded form; a missing
     * resource fails the add-on as blocked.
     */
    private static PublicKey loadPublicKey() throws Exception {
        try (InputStream input = AddonManager.class.getResourceAsStream("/assets/evmelin/security/addon-cert.pem")) {
            if (input == null) throw new SecurityException("trusted certificate missing");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(certificate.getPublicKey().getEncoded()));
        }
    }

    private static boolean blank(String value) { return value == null || value.isBlank(); }
    /**
     * The id is a lowercase letter followed by 2 to 63 of a–z, 0–9, underscore or hyphen: "ab"
     * fails, while "abc" and a 64-character id pass.
     */
    private static boolean validId(String value) { return value != null && value.matches("[a-z][a-z0-9_-]{2,63}"); }

    public record AddonStatus(Path path, AddonDescriptor descriptor, boolean verified, String message) {
        /**
         * Name "Chat Log" with version "1.0" shows as "Chat Log 1.0".
         */
        public String displayName() { return descriptor == null ? path.getFileName().toString() : descriptor.name() + " " + descriptor.version(); }
    }

    /**
     * Passed to the add-on's onLoad; the callback lists fill as the add-on registers, and the
     * manager's dispatch methods read them.
     */
    private static final class LoadedAddon implements AddonContext {
        private final AddonDescriptor descriptor;
        private final URLClassLoader loader;
        private final EvmeLinAddon addon;
        private final List<Consumer<CommandDispatcher<CommandSourceStack>>> commands = new ArrayList<>();
        private final List<Consumer<MinecraftServer>> serverStarted = new ArrayList<>();
        private final List<Consumer<MinecraftServer>> serverStopping = new ArrayList<>();
        private final List<Consumer<ServerPlayer>> playerJoined = new ArrayList<>();
        private final List<Consumer<ServerPlayer>> playerLeft = new ArrayList<>();

        private LoadedAddon(AddonDescriptor descriptor, URLClassLoader loader, EvmeLinAddon addon) {
            this.descriptor = descriptor; this.loader = loader; this.addon = addon;
        }
        @Override public String id() { return descriptor.id(); }
        /**
         * Each add-on id gets its own folder under evmelin-addon-data; the folder is not created
         * here.
         */
        @Override public Path dataDirectory() { return FMLPaths.GAMEDIR.get().resolve("evmelin-addon-data").resolve(descriptor.id()); }
        /**
         * All add-ons share the mod's logger.
         */
        @Override public Logger logger() { return EvmeLin.LOGGER; }
        @Override public void registerCommands(Consumer<CommandDispatcher<CommandSourceStack>> callback) { commands.add(callback); }
        @Override public void onServerStarted(Consumer<MinecraftServer> callback) { serverStarted.add(callback); }
        @Override public void onServerStopping(Consumer<MinecraftServer> callback) { serverStopping.add(callback); }
        @Override public void onPlayerJoined(Consumer<ServerPlayer> callback) { playerJoined.add(callback); }
        @Override public void onPlayerLeft(Consumer<ServerPlayer> callback) { playerLeft.add(callback); }
    }
}
