package com.quademex.azs.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the gateway stand-in (stubs/gateway) once per JVM, in a process of its own, on
 * 127.0.0.1:443 with the certificate the build made (target/gateway). The JVM reaches it under the
 * production host name through the hosts file and trust store in the pom's argLine.
 */
public final class GatewayProcess {
    public static final File DIR = new File(System.getProperty("gateway.dir", "target/gateway"));
    private static final String DATA = "stubs/gateway/data.xml";
    private static Process sProcess;

    private GatewayProcess() {
    }

    public static synchronized void ensureStarted() {
        if (sProcess != null || listening()) {
            return;
        }
        try {
            sProcess = new ProcessBuilder("java", "-cp", new File(DIR, "classes").getPath(), "gateway.Gateway",
                    "--port", "443", "--keystore", new File(DIR, "gateway.p12").getPath(), "--storepass", "changeit",
                    "--data", DATA, "--out", DIR.getPath())
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(sProcess::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(sProcess.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening")) {
                System.out.println(line);
            }
            final Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the gateway's own log is in target/gateway
                    }
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (IOException e) {
            throw new IllegalStateException("the gateway stand-in did not start", e);
        }
        if (!listening()) {
            throw new IllegalStateException("the gateway stand-in is not listening on 127.0.0.1:443");
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The lines of the stand-in's log {@code log} (gateway.log, sms.log or mail.log). */
    public static List<String> lines(String log) {
        try {
            return Files.readAllLines(new File(DIR, log).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The newest code or password the stand-in's SMS or mail service sent to {@code to}. */
    public static String lastCode(String log, String to) {
        final List<String> lines = lines(log);
        for (int i = lines.size() - 1; i >= 0; i--) {
            final String[] parts = lines.get(i).split(" ");
            if (parts.length >= 3 && parts[1].equalsIgnoreCase(to)) {
                return parts[2];
            }
        }
        return null;
    }
}
