package dev.evmelin.client;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.DirectoryServer;
import standin.GameHost;

/** Starts the directory stand-in on a free port for each test and tidies up after it. */
abstract class DirectoryFixture {
    @TempDir Path world;
    DirectoryServer directory;
    GameHost host;

    @BeforeEach
    void startDirectory() {
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one. The
        // property below uses the port that was actually bound.
        directory = DirectoryServer.start(0);
        System.setProperty("evmelin.directory", "http://127.0.0.1:" + directory.port());
    }

    @AfterEach
    void stopAll() {
        if (host != null) host.stop();
        // This runs after the host stops and before directory.stop(), so the directory is still
        // listening when the room is unpublished.
        DirectoryClient.unpublish();
        directory.stop();
        System.clearProperty("evmelin.directory");
    }

    /** Runs the client thread's tasks until the answer is there, for at most ten seconds. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. The loop ends early once the callback has set
        // the answer, and returns null if it never does.
        for (int i = 0; i < 200 && answer.get() == null; i++) Minecraft.getInstance().runTasks(50);
        return answer.get();
    }

    /** Opens a room as RoomHostingController does once the LAN port is there; returns the answer. */
    static String open(String name, int maxPlayers, int lanPort) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        DirectoryClient.openRoom(name, maxPlayers, false, lanPort, answer::set);
        return await(answer);
    }

    /** Looks the code up as the room browser does: the room, or the directory's reason. */
    static Object lookup(String code) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Success and failure land in the same reference. Callers tell them apart by type: a
        // RoomEntry, or the reason as a String.
        DirectoryClient.lookupInviteCode(code, answer::set, answer::set);
        return await(answer);
    }
}
