/*
 * Stand-in for the company's mobile gateway, written for this project: the real gateway (device
 * and push registration plus the loyalty SOAP service behind it) can't be had here. JDK only.
 * Transport: HTTP(S) on 127.0.0.1, connection registration, SOAP envelopes and the log files.
 * The service itself, working on its own state, is in Store.java.
 *
 *   java -cp <classes> gateway.Gateway --port 443 --keystore <p12> --storepass <pw>
 *        --data stubs/gateway/data.xml --out target/gateway [--token-ttl <seconds>]
 *
 * Without --keystore it serves plain HTTP.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Gateway {
    static final String NS = "urn:sap-com:document:sap:rfc:functions";
    /** ".../Connections" registers a device; ".../Connections('id')" is that connection. */
    private static final Pattern CONNECTION = Pattern.compile(".*/Connections(?:\\('([^']*)'\\))?");
    private static final Pattern PUSH_TOKEN = Pattern.compile("AndroidGcmRegistrationId>([^<]*)<");

    private final Store store;
    private final Log log;
    private final boolean https;
    private final Path images;

    private Gateway(Store store, Log log, boolean https, Path images) {
        this.images = images;
        this.store = store;
        this.log = log;
        this.https = https;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(opt.getOrDefault("--port", "443"));
        Log log = new Log(Paths.get(opt.getOrDefault("--out", "target/gateway")));
        Path data = Paths.get(opt.getOrDefault("--data", "stubs/gateway/data.xml")).toAbsolutePath();
        Store store = new Store(data, log,
                Long.parseLong(opt.getOrDefault("--token-ttl", "1800")) * 1000);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        String keystore = opt.get("--keystore");
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 50);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 50);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(
                    sslContext(keystore, opt.getOrDefault("--storepass", "changeit").toCharArray())));
            server = httpsServer;
        }
        server.createContext("/", new Gateway(store, log, keystore != null, data.resolveSibling("img"))::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("gateway listening on 127.0.0.1:" + port);
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/img/")) {
            image(exchange, path.substring("/img/".length()));
            return;
        }
        String appcid = exchange.getRequestHeaders().getFirst("X-SMP-APPCID");
        String what = path;
        String reply = "";
        int status;
        try {
            Matcher connection = CONNECTION.matcher(path);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (connection.matches() && connection.group(1) == null) {
                String id = store.connect();
                String host = exchange.getRequestHeaders().getFirst("Host");
                exchange.getResponseHeaders().set("Location",
                        (https ? "https://" : "http://") + host + path + "('" + id + "')");
                what = "register device -> " + id;
                status = 201;
            } else if (connection.matches()) {
                Matcher token = PUSH_TOKEN.matcher(new String(request, StandardCharsets.UTF_8));
                what = "push token for " + connection.group(1);
                if (!"MERGE".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-METHOD"))) {
                    status = 405;
                } else {
                    status = store.pushToken(connection.group(1), token.find() ? token.group(1) : "") ? 200 : 404;
                }
            } else {
                Element action = bodyElement(request);
                what = action.getLocalName();
                if (!store.connected(appcid)) {
                    status = 404;
                } else {
                    List<N> answer = store.call(action.getLocalName(), params(action), appcid);
                    what += " -> " + answer.stream().filter(n -> n.name.contains("STAT"))
                            .map(N::toString).findFirst().orElse("");
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                            + "<soap-env:Body><n0:" + action.getLocalName() + "Response xmlns:n0=\"" + NS + "\">");
                    for (N n : answer) {
                        n.write(xml);
                    }
                    reply = xml.append("</n0:").append(action.getLocalName())
                            .append("Response></soap-env:Body></soap-env:Envelope>").toString();
                    status = 200;
                }
            }
        } catch (Exception e) {
            status = 500;
            what += " fault: " + e;
            reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap-env:Envelope xmlns:soap-env="
                    + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap-env:Body><soap-env:Fault>"
                    + "<faultcode>soap-env:Server</faultcode><faultstring>" + N.escape(e.toString())
                    + "</faultstring></soap-env:Fault></soap-env:Body></soap-env:Envelope>";
        }
        log.request(exchange.getRequestMethod() + " " + what + " [APPCID " + appcid + "] " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The promotions' and partners' pictures the app's links name, from the img folder. */
    private void image(HttpExchange exchange, String name) throws IOException {
        Path file = images.resolve(name).normalize();
        byte[] png = file.startsWith(images) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        log.request("GET /img/" + name + " " + (png == null ? 404 : 200));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(png == null ? 404 : 200, png == null ? -1 : png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (png != null) {
                out.write(png);
            }
        }
    }

    /** The first element inside the SOAP Body: the action. */
    private static Element bodyElement(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
        for (Element e : children(envelope)) {
            if ("Body".equals(e.getLocalName()) && !children(e).isEmpty()) {
                return children(e).get(0);
            }
        }
        throw new IllegalArgumentException("no SOAP body element");
    }

    /**
     * The action's parameters by name. An empty or nil element gives "", a nested one (PTYPE)
     * the text of its first child.
     */
    private static Map<String, String> params(Element action) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element e : children(action)) {
            List<Element> nested = children(e);
            params.put(e.getLocalName(), nested.isEmpty() ? e.getTextContent() : nested.get(0).getTextContent());
        }
        return params;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** An element of a reply: a leaf with text, or a structure or table with children. */
    static final class N {
        final String name;
        final String text;
        final List<N> kids;

        N(String name, String text, List<N> kids) {
            this.name = name;
            this.text = text;
            this.kids = kids;
        }

        /** Empty leaves and tables are written without content, e.g. {@code <PTYPE/>}. */
        void write(StringBuilder xml) {
            if (kids == null ? text.isEmpty() : kids.isEmpty()) {
                xml.append('<').append(name).append("/>");
                return;
            }
            xml.append('<').append(name).append('>');
            if (kids == null) {
                xml.append(escape(text));
            } else {
                for (N kid : kids) {
                    kid.write(xml);
                }
            }
            xml.append("</").append(name).append('>');
        }

        @Override
        public String toString() {
            StringBuilder xml = new StringBuilder();
            write(xml);
            return xml.toString().replaceAll("<DESC>.*</DESC>|<DESC/>", "");
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /** The gateway's own log and the files where the SMS and mail stand-ins "send" codes. */
    static final class Log {
        private final Path requests;
        private final Path sms;
        private final Path mail;

        Log(Path dir) throws IOException {
            Files.createDirectories(dir);
            requests = dir.resolve("gateway.log");
            sms = dir.resolve("sms.log");
            mail = dir.resolve("mail.log");
            for (Path p : new Path[] {requests, sms, mail}) {
                Files.writeString(p, "");
            }
        }

        void request(String line) {
            append(requests, line);
        }

        /** One line "timestamp phone code" per SMS. */
        void sms(String phone, String code) {
            append(requests, "SMS to " + phone + ": " + code);
            append(sms, phone + " " + code);
        }

        /** One line "timestamp e-mail code-or-password" per mail. */
        void mail(String email, String code) {
            append(requests, "mail to " + email + ": " + code);
            append(mail, email + " " + code);
        }

        private synchronized void append(Path file, String line) {
            try {
                Files.writeString(file, LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("gateway: " + e);
            }
        }
    }
}
