package dev.evmelin;

import standin.GameHost;

/** Test helper: waits for what the client thread or the network hands on later. */
public final class Hosts {
    private Hosts() {}

    /** Runs the line again every 50 ms until its output holds the text, for at most ten seconds. */
    public static String until(GameHost host, String line, String text) {
        String printed = host.run(line);
        // 200 rounds of 50 ms make the ten seconds. The time each run takes comes on top.
        for (int i = 0; i < 200 && !printed.contains(text); i++) {
            host.run("wait 50");
            printed = host.run(line);
        }
        // The last output is returned even without the text, so the caller's assert shows what was
        // printed.
        return printed;
    }
}
