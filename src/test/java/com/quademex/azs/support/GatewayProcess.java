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

    /** Where the running stand-in writes its logs: a gateway another checkout started writes them there. */
    private static File outDir() {
        if (sProcess == null) {
            for (ProcessHandle p : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
                final List<String> args = List.of(p.info().arguments().orElse(new String[0]));
                if (args.stream().anyMatch(a -> a.matches(".*gateway[./]Gateway(\\.java)?")) && args.indexOf("--out") >= 0) {
                    final File out = new File(args.get(args.indexOf("--out") + 1));
                    return out.isAbsolute() ? out : new File("/proc/" + p.pid() + "/cwd", out.getPath());
                }
            }
        }
        return DIR;
    }

    /** The newest code or password the stand-in's SMS or mail service sent to {@code to}. */
    public static String lastCode(String log, String to) {
        try {
            final List<String> lines = Files.readAllLines(new File(outDir(), log).toPath(), StandardCharsets.UTF_8);
            for (int i = lines.size() - 1; i >= 0; i--) {
                final String[] parts = lines.get(i).split(" ");
                if (parts.length >= 3 && parts[1].equalsIgnoreCase(to)) {
                    return parts[2];
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }
}
