/*
 * Starts the chat server once per JVM through the script and remembers the config path that the
 * script prints on standard output; later calls reuse that path. Every call then sets system
 * properties for the trust store next to that config and for the config path itself, so TLS
 * connections and account creation in this JVM use them. The method is synchronized, so concurrent
 * callers start the script at most once.
 */
package com.lanvazo.aviv;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The real chat server for the tests: scripts/chat-server.sh starts prosody once (it leaves a running one alone), and
 * this JVM then trusts its certificate and lets the backend stand-in make chat accounts with its config. Call start()
 * before anything logs in or a customer is made.
 */
public final class ChatServer {
    private static String config;

    private ChatServer() {
    }

    public static synchronized String start() throws Exception {
        if (config == null) {
            Process p = new ProcessBuilder("bash", "scripts/chat-server.sh", "start")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A non-zero exit and empty output both count as failure, and the message carries
            // whatever the script printed.
            if (p.waitFor() != 0 || out.isEmpty())
                throw new IllegalStateException("the chat server did not start: " + out);
            config = out;
        }
        // The trust store is expected in the same directory as the config file.
        String dir = new File(config).getParent();
        System.setProperty("javax.net.ssl.trustStore", dir + "/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("aviv.prosody.config", config);
        return config;
    }
}
