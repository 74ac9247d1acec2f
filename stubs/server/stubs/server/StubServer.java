/*
 * STAND-IN for the app's feed, podcast, logo and stream servers (the *.example hosts that the
 * code names). It answers as an HTTP proxy: with the JVM's http.proxyHost / http.proxyPort
 * pointing at it, the code's own URLs reach it unchanged. It serves the files under its root by
 * host and path (stubs/www/<host>/<path>), and for /stream/<name> an endless audio/mpeg
 * response with icy-br and, when asked with "Icy-MetaData: 1", an icy-metaint and a StreamTitle
 * block after every icy-metaint bytes. The titles come from <root>/stream-titles.txt, a line
 * "<name>=<title>" per stream. Paths under /forbidden/ answer 403 Forbidden as an audio server
 * does. A test may make a host answer a fixed status with respondWith, or hold every answer back
 * until it lets them go.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer implements AutoCloseable {
    public static final int META_INT = 8192;

    private final Path root;
    private final ServerSocket serverSocket;
    private final Map<String, Integer> hostStatus = new ConcurrentHashMap<>();
    private boolean held;

    public StubServer(Path root) throws IOException {
        this.root = root;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Points this JVM's HTTP clients at this server as their proxy. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Every request to that host answers this status (0 serves it normally again). */
    public void respondWith(String host, int status) {
        if (status == 0) hostStatus.remove(host);
        else hostStatus.put(host, status);
    }

    /** While held, requests wait unanswered. */
    public synchronized void holdRequests(boolean hold) {
        held = hold;
        notifyAll();
    }

    private synchronized void waitWhileHeld() throws InterruptedException {
        while (held) wait();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "stub-server-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String target = requestLine.split(" ")[1];
            URI uri = URI.create(target);
            String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            waitWhileHeld();
            OutputStream out = s.getOutputStream();
            Integer status = hostStatus.get(host);
            if (status != null) {
                send(out, status, "text/plain", ("status " + status).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/forbidden/")) {
                sendHead(out, "403 Forbidden", "audio/mpeg", "Content-Length: 0\r\n");
            } else if (path.startsWith("/stream/")) {
                stream(out, path.substring("/stream/".length()), "1".equals(headers.get("icy-metadata")));
            } else {
                Path file = root.resolve(host).resolve(path.substring(1)).normalize();
                if (file.startsWith(root.resolve(host)) && Files.isRegularFile(file)) {
                    send(out, 200, contentType(file.toString()), Files.readAllBytes(file));
                } else {
                    send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away; a stream ends this way
        }
    }

    private void stream(OutputStream out, String name, boolean withMeta) throws IOException {
        sendHead(out, "200 OK", "audio/mpeg",
                "icy-br: 128\r\nicy-name: " + name + "\r\n" + (withMeta ? "icy-metaint: " + META_INT + "\r\n" : ""));
        byte[] audio = new byte[META_INT];
        byte[] meta = metaBlock(titleOf(name));
        while (true) {
            out.write(audio);
            if (withMeta) out.write(meta);
            out.flush();
        }
    }

    /** The ICY metadata block: its length in 16-byte units, then StreamTitle padded with zeros. */
    static byte[] metaBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private String titleOf(String name) throws IOException {
        Path titles = root.resolve("stream-titles.txt");
        if (!Files.isRegularFile(titles)) return "";
        List<String> lines = Files.readAllLines(titles, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith(name + "=")) return line.substring(name.length() + 1);
        }
        return "";
    }

    private static String contentType(String file) {
        if (file.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (file.endsWith(".png")) return "image/png";
        if (file.endsWith(".pls")) return "audio/x-scpls";
        if (file.endsWith(".m3u")) return "audio/x-mpegurl";
        return "text/plain";
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Error";
        sendHead(out, status + " " + reason, type, "Content-Length: " + body.length + "\r\n");
        out.write(body);
        out.flush();
    }

    private static void sendHead(OutputStream out, String status, String type, String extra) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }
}
