/*
 * Builds add-on packages on the fly and checks how the scanner treats them. A correctly signed
 * package loads, registers its command and hears joins, while tampered, badly named and unsigned
 * ones are listed as blocked. addon writes a zip of addon.json, addon.jar and an optional
 * signature.ed25519 into the shared evmelin-addons folder, signing the manifest, a zero byte and
 * the jar with the key from the test resources. After each test the folder is emptied and
 * AddonManager rescans it, so no package leaks into the next test.
 */
package dev.evmelin.addon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameHost;

class AddonTest {
    /**
     * Relative to the working directory rather than the temp world, so it is shared by all tests
     * and cleared in removeAddons.
     */
    private static final Path ADDONS = Path.of("evmelin-addons");
    private static final String SOURCE = """
            import net.minecraft.commands.Commands;
            import net.minecraft.network.chat.Component;
            public class HelloAddon implements dev.evmelin.addon.api.EvmeLinAddon {
                public void onLoad(dev.evmelin.addon.api.AddonContext context) {
                    context.registerCommands(d -> d.register(Commands.literal("hello").executes(c -> {
                        c.getSource().sendSuccess(() -> Component.literal("hello from add-on"), false);
                        return 1;
                    })));
                    context.onPlayerJoined(p -> System.out.println("[hello] joined " + p.getGameProfile().name()));
                }
            }
            """;
    /**
     * The jar bytes, filled once by helloJar under its lock.
     */
    private static byte[] jar;

    @TempDir Path world;

    @AfterEach
    void removeAddons() throws Exception {
        try (Stream<Path> files = Files.walk(ADDONS)) {
            // Reverse order deletes files before their folders; the root folder itself is kept.
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(ADDONS)).forEach(p -> p.toFile().delete());
        }
        // Rescans the emptied folder so the manager drops this test's packages.
        AddonManager.get().scan();
    }

    @Test
    void signedAddonRunsItsCommandAndHearsAJoin() throws Exception {
        addon("hello.rraddon", "hello", false, true);
        GameHost host = new GameHost(world.resolve("a"), "Host");
        assertTrue(host.run("/room addon reload").contains("[Host] 애드온 폴더를 다시 검사했습니다: 1개"));
        host.stop();
        // Its command is registered when a world loads after the scan.
        host = new GameHost(world.resolve("b"), "Host");
        try {
            assertTrue(host.run("/hello").contains("[Host] hello from add-on"));
            assertTrue(host.run("join Alice").contains("[hello] joined Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void tamperedInvalidAndUnsignedAreBlockedBesideAGoodOne() throws Exception {
        addon("a-good.rraddon", "hello", false, true);
        // The same add-on with one byte changed after signing, then one with an id the scanner
        // rejects, then one with no signature file; the good one still loads beside them.
        addon("b-tampered.rraddon", "hello", true, true);
        addon("c-invalid.rraddon", "Bad Id", false, true);
        addon("d-unsigned.rraddon", "hello", false, false);
        GameHost host = new GameHost(world, "Host");
        try {
            host.run("/room addon reload");
            String list = host.run("/room addon list");
            // The expected order follows the a-, b-, c- and d- file name prefixes.
            assertTrue(list.contains("""
                    [Host] [허용] Hello 1.0 - 서명 확인 · 활성화됨
                    [Host] [차단] b-tampered.rraddon - signature mismatch
                    [Host] [차단] c-invalid.rraddon - invalid addon.json
                    [Host] [차단] d-unsigned.rraddon - missing or oversized signature.ed25519
                    """), list);
        } finally {
            host.stop();
        }
    }

    @Test
    void listAndReloadNeedManageAddons() {
        GameHost host = new GameHost(world, "Host");
        try {
            host.run("join Alice");
            assertTrue(host.run("as Alice /room addon list").contains("[Alice] EvmeLin 권한이 없습니다: MANAGE_ADDONS"));
            assertTrue(host.run("as Alice /room addon reload").contains("[Alice] EvmeLin 권한이 없습니다: MANAGE_ADDONS"));
            assertTrue(host.run("/room addon list").contains("[Host] 설치된 EvmeLin 애드온이 없습니다."));
            assertTrue(host.run("/room addon reload").contains("[Host] 애드온 폴더를 다시 검사했습니다: 0개"));
        } finally {
            host.stop();
        }
    }

    @Test
    void addonScreenShowsTheScanAndRescans() throws Exception {
        addon("a-good.rraddon", "hello", false, true);
        GameHost host = new GameHost(world, "Host");
        try {
            host.run("esc");
            host.run("click 0");
            // From the pause screen, button 0 opens the dashboard and button 6 opens its add-on
            // screen.
            host.run("click 6");
            assertTrue(host.run("show").contains("[서명 확인] Hello 1.0 — 서명 확인 · 활성화됨"));
            addon("b-tampered.rraddon", "hello", true, true);
            // After click 1 alone the list still shows only the good package; the tampered one
            // appears only after clicking 3 and then 1.
            host.run("click 1");
            assertTrue(host.run("show").contains("[서명 확인] Hello 1.0"));
            host.run("click 3");
            host.run("click 1");
            assertTrue(host.run("show").contains("[차단] b-tampered.rraddon — signature mismatch"));
        } finally {
            host.stop();
        }
    }

    /** Packs the compiled HelloAddon under the id; tamper flips a jar byte after signing. */
    private void addon(String file, String id, boolean tamper, boolean signed) throws Exception {
        // These exact bytes are both signed and stored, so changing either copy breaks the match.
        byte[] manifest = ("{\"id\":\"" + id + "\",\"name\":\"Hello\",\"version\":\"1.0\",\"entrypoint\":\"HelloAddon\"}")
                .getBytes(StandardCharsets.UTF_8);
        // Cloned so that tampering with one package leaves the cached jar intact for later ones.
        byte[] payload = helloJar(world.resolve("hello-src")).clone();
        // The PEM header and footer lines are removed and the MIME decoder skips line breaks,
        // leaving the PKCS#8 key bytes.
        String pem = new String(AddonTest.class.getResourceAsStream("/addon-signing-key.pem").readAllBytes(), StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))));
        signer.update(manifest);
        // The signed data is the manifest, one zero byte, then the jar; the good packages pass, so
        // the scanner checks this same layout.
        signer.update((byte) 0);
        signer.update(payload);
        // Stored in the package as Base64 text.
        byte[] signature = Base64.getEncoder().encode(signer.sign());
        // Flips the lowest bit of the middle byte after signing; for an 800-byte jar that is byte
        // 400.
        if (tamper) payload[payload.length / 2] ^= 1;
        Files.createDirectories(ADDONS);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ADDONS.resolve(file)))) {
            put(zip, "addon.json", manifest);
            put(zip, "addon.jar", payload);
            if (signed) put(zip, "signature.ed25519", signature);
        }
    }

    /** Compiles HelloAddon once against the test class path and jars it. */
    private static synchronized byte[] helloJar(Path dir) throws Exception {
        // Synchronized and cached, so the compile runs once per JVM; later calls ignore dir.
        if (jar != null) return jar;
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("HelloAddon.java"), SOURCE);
        // Compiled against the test class path so the add-on API and game classes named in SOURCE
        // resolve.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), dir.resolve("HelloAddon.java").toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            // The jar holds just this one class at its root, matching the manifest's entrypoint
            // HelloAddon.
            put(out, "HelloAddon.class", Files.readAllBytes(dir.resolve("HelloAddon.class")));
        }
        return jar = bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        // Serves both the package zip and the jar, since JarOutputStream is a ZipOutputStream;
        // each entry is opened, written and closed in turn.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
