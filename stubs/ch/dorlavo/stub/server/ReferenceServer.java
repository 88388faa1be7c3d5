/*
 * STAND-IN for the project's own reference speed-test server, which can't be had. Own code, written
 * from what the measurement library sends and expects (see MeasurementConfiguration and
 * TcpMeasurementNetworkUtils). It speaks plain HTTP/1.1 on the HTTP port (80) and on the test ports
 * and does the real work: the download streams send bytes for the asked duration, the upload
 * streams count what arrives, and getUploadApplet.php reports what was counted. For the native app
 * it also serves the JSON server list (serverlist.json) and takes posted results (redirect.php),
 * the client address and connection types under /services/export/ (performance.example), and map
 * tiles /zoom/x/y.png (a plain placeholder tile, as tile.openstreetmap.org would serve a map tile).
 *
 * Start it as a program (see README) or in-process: new ReferenceServer(80, 8008, 8009).start();
 * startTls(443, sslContext) also serves every path over TLS (as the app calls triggerUpcServices.php).
 * Other endpoints: a Handler registered by path with handle(path, handler); every port serves every
 * path. Each connection carries one request and is closed after the handler returns.
 */
package ch.dorlavo.stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;

public class ReferenceServer implements Closeable {

    /** One request: request line, query parameters, headers, and the connection for the rest. */
    public static final class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Socket socket;
        public InputStream in;

        /** Reads the body as given by Content-Length (empty without one). */
        public byte[] body() throws IOException {
            String length = headers.get("content-length");
            return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
        }
    }

    /** Answers one request on its connection. */
    public interface Handler {
        void handle(Request request, OutputStream out) throws IOException;
    }

    /** What one upload stream delivered: cumulative bytes per 100 ms slot from its start. */
    private static final class UploadCount {
        final long timestamp = System.currentTimeMillis();
        final List<Long> slots = new ArrayList<>();
        long bytes;
        long maxPause;
        long durationMs;
        boolean done;
        String localAddress, remoteAddress;
        int localPort, remotePort;
    }

    private static final String CGI = "/speedtest/";
    private static final long BIND_WAIT_MS = 120_000;

    private final InetAddress bindAddress;
    private final int[] ports;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, UploadCount> uploads = new ConcurrentHashMap<>();
    /** getMobileSubscriptionInfo.php: the mobile subscriptions by public IP. */
    public final MobileSubscriptionHandler mobileSubscriptions = new MobileSubscriptionHandler();
    private final List<ServerSocket> serverSockets = new ArrayList<>();
    private final Map<Socket, Boolean> connections = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "reference-server");
        t.setDaemon(true);
        return t;
    });

    /** Listens on the loopback address on the HTTP port and the test ports. */
    public ReferenceServer(int httpPort, int... testPorts) {
        this(InetAddress.getLoopbackAddress(), httpPort, testPorts);
    }

    public ReferenceServer(InetAddress bindAddress, int httpPort, int... testPorts) {
        this.bindAddress = bindAddress;
        this.ports = new int[testPorts.length + 1];
        this.ports[0] = httpPort;
        System.arraycopy(testPorts, 0, this.ports, 1, testPorts.length);
        handle(CGI + "initialise.php", this::initialise);
        handle(CGI + "downloadtest.php", this::download);
        handle(CGI + "uploadtest.php", this::upload);
        handle(CGI + "getUploadApplet.php", this::uploadApplet);
        handle(CGI + "getIDwithUUID.jsp", this::userId);
        handle(CGI + "triggerUpcServices.php", this::upcTrigger);
        handle(CGI + "serverlist.json", this::serverList);
        handle(CGI + "redirect.php", this::redirect);
        handle("/services/export/exportWireline/clientAddressInfo", this::clientAddressInfo);
        handle("/services/export/exportConnectionTypes/xml/en", this::connectionTypes);
        handle(CGI + "getMobileSubscriptionInfo.php", mobileSubscriptions);
    }

    /** Registers (or replaces) the handler of a path. */
    public ReferenceServer handle(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /** The handler of a path (e.g. to wrap it in a test), or null. */
    public Handler handler(String path) {
        return handlers.get(path);
    }

    /** Binds all ports (waiting while another process still holds one) and starts accepting. */
    public ReferenceServer start() throws IOException {
        for (int port : ports) {
            ServerSocket serverSocket = bind(ServerSocketFactory.getDefault(), port);
            serverSockets.add(serverSocket);
            pool.execute(() -> accept(serverSocket));
        }
        return this;
    }

    /** Binds one more port that serves every path over TLS, with the context's key. */
    public ReferenceServer startTls(int port, SSLContext context) throws IOException {
        ServerSocket serverSocket = bind(context.getServerSocketFactory(), port);
        serverSockets.add(serverSocket);
        pool.execute(() -> accept(serverSocket));
        return this;
    }

    @Override
    public void close() {
        for (ServerSocket serverSocket : serverSockets) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        for (Socket socket : connections.keySet()) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        pool.shutdownNow();
    }

    private ServerSocket bind(ServerSocketFactory factory, int port) throws IOException {
        long end = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            ServerSocket serverSocket = factory.createServerSocket();
            serverSocket.setReuseAddress(true);
            try {
                serverSocket.bind(new InetSocketAddress(bindAddress, port), 100);
                return serverSocket;
            } catch (BindException e) {
                serverSocket.close();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private void accept(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        connections.put(socket, true);
        try (Socket s = socket) {
            Request request = readRequest(s);
            if (request == null) {
                return;
            }
            Handler handler = request.path.matches("/\\d+/\\d+/\\d+\\.png") ? this::tile : handlers.get(request.path);
            OutputStream out = s.getOutputStream();
            if (handler == null) {
                respond(out, 404, "text/plain", "Not Found");
            } else {
                handler.handle(request, out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    /** Reads the request line and the headers; null when the client sent none (a bare connect). */
    private static Request readRequest(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        Request request = new Request();
        request.socket = socket;
        request.in = in;
        String[] parts = line.split(" ");
        request.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                request.query.put(key, value);
            }
        }
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Sends a complete response in one write (the client parses only what arrives at once). */
    public static void respond(OutputStream out, int status, String contentType, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Status") + "\r\n"
                + "Content-Type: " + contentType + "\r\nContent-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.getBytes(StandardCharsets.ISO_8859_1));
        all.write(content);
        out.write(all.toByteArray());
        out.flush();
    }

    private static long duration(Request request) {
        try {
            return (long) (Double.parseDouble(request.query.getOrDefault("duration", "10")) * 1000);
        } catch (NumberFormatException e) {
            return 10_000;
        }
    }

    private static String key(Request request) {
        return request.query.get("testuserid") + "/" + request.query.get("seriesid") + "/" + request.query.get("testid");
    }

    /** The connection's TCP values as far as the JVM shows them, as "Key:value;" pairs. */
    private void initialise(Request request, OutputStream out) throws IOException {
        Socket socket = request.socket;
        InetAddress local = socket.getLocalAddress();
        NetworkInterface nif = NetworkInterface.getByInetAddress(local);
        int mtu = nif != null && nif.getMTU() > 0 ? nif.getMTU() : 1500;
        int mss = Math.min(mtu, 65535) - (local instanceof java.net.Inet6Address ? 60 : 40);
        int rcv = socket.getReceiveBufferSize();
        int snd = socket.getSendBufferSize();
        String body = "MSS:" + mss + ";MaxRwinRcvd:" + rcv + ";WinScaleRcvd:" + windowScale(rcv)
                + ";MaxRwinSent:" + snd + ";WinScaleSent:" + windowScale(snd)
                + ";SACK:" + sysctl("tcp_sack") + ";Timestamp:" + sysctl("tcp_timestamps")
                + ";Client-Hostname:" + socket.getInetAddress().getCanonicalHostName()
                + ";Remote-IP:" + socket.getInetAddress().getHostAddress()
                + ";Server-IP:" + local.getHostAddress() + ";";
        respond(out, 200, "text/plain", body);
    }

    private static int windowScale(int window) {
        int scale = 0;
        while (scale < 14 && (65535L << scale) < window) {
            scale++;
        }
        return scale;
    }

    private static String sysctl(String name) {
        try {
            return Files.readAllLines(Paths.get("/proc/sys/net/ipv4/" + name)).get(0).trim();
        } catch (IOException | IndexOutOfBoundsException e) {
            return "0";
        }
    }

    /** control=1 answers that the port is free; otherwise sends bytes for the asked duration. */
    private void download(Request request, OutputStream out) throws IOException {
        if ("1".equals(request.query.get("control"))) {
            respond(out, 200, "text/plain", "");
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        byte[] chunk = new byte[65536];
        new Random().nextBytes(chunk);
        long end = System.currentTimeMillis() + duration(request);
        while (System.currentTimeMillis() < end) {
            out.write(chunk);
        }
    }

    /** control=1 answers that the port is free; otherwise counts the uploaded bytes until EOF. */
    private void upload(Request request, OutputStream out) throws IOException {
        if ("1".equals(request.query.get("control"))) {
            respond(out, 200, "text/plain", "");
            return;
        }
        UploadCount count = new UploadCount();
        count.localAddress = request.socket.getLocalAddress().getHostAddress();
        count.localPort = request.socket.getLocalPort();
        count.remoteAddress = request.socket.getInetAddress().getHostAddress();
        count.remotePort = request.socket.getPort();
        uploads.put(key(request), count);
        long timeout = duration(request) + 10_000;
        request.socket.setSoTimeout(1000);
        byte[] buffer = new byte[65536];
        long last = count.timestamp;
        try {
            while (System.currentTimeMillis() - count.timestamp < timeout) {
                int read;
                try {
                    read = request.in.read(buffer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (read < 0) {
                    break;
                }
                long now = System.currentTimeMillis();
                synchronized (count) {
                    count.maxPause = Math.max(count.maxPause, now - last);
                    count.bytes += read;
                    int slot = (int) ((now - count.timestamp) / 100);
                    while (count.slots.size() <= slot) {
                        count.slots.add(count.bytes);
                    }
                    count.slots.set(slot, count.bytes);
                    count.durationMs = now - count.timestamp;
                }
                last = now;
            }
        } catch (IOException e) {
            // a reset ends the stream like EOF
        } finally {
            synchronized (count) {
                count.done = true;
                count.notifyAll();
            }
        }
    }

    /** The counted upload of one stream as JSON (waits until that stream has ended). */
    private void uploadApplet(Request request, OutputStream out) throws IOException {
        UploadCount count = uploads.get(key(request));
        if (count == null) {
            respond(out, 404, "text/plain", "Not Found");
            return;
        }
        StringBuilder json = new StringBuilder("{\"byteArray\":[");
        synchronized (count) {
            long end = System.currentTimeMillis() + 15_000;
            while (!count.done && System.currentTimeMillis() < end) {
                try {
                    count.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            for (int i = 0; i < count.slots.size(); i++) {
                json.append(i == 0 ? "" : ",").append("{\"time\":").append(i * 100).append(",\"bytes\":").append(count.slots.get(i)).append('}');
            }
            long avg = count.durationMs > 0 ? count.bytes * 8000 / count.durationMs : 0;
            json.append("],\"bytesTotal\":").append(count.bytes).append(",\"dataRateAvg\":").append(avg)
                    .append(",\"localAddress\":\"").append(count.localAddress).append("\",\"localPort\":").append(count.localPort)
                    .append(",\"maxPause\":").append(count.maxPause)
                    .append(",\"remoteAddress\":\"").append(count.remoteAddress).append("\",\"remotePort\":").append(count.remotePort)
                    .append(",\"timestamp\":").append(count.timestamp).append('}');
        }
        respond(out, 200, "application/json", json.toString());
    }

    /** The user ids handed out by device UUID, and how often each UUID asked (its series). */
    private final Map<String, long[]> userIds = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong nextUserId = new java.util.concurrent.atomic.AtomicLong(100000);
    /** The remote (UPC) measurements started by triggerUpcServices.php, by user/series/test. */
    public final Map<String, Boolean> upcTriggers = new ConcurrentHashMap<>();

    /** "userId;seriesId;": a known UUID keeps its id and starts a new series; an empty one gets a new id. */
    private void userId(Request request, OutputStream out) throws IOException {
        String uuid = request.query.getOrDefault("UUID", "");
        long[] entry = uuid.isEmpty() ? new long[]{nextUserId.incrementAndGet(), 0}
                : userIds.computeIfAbsent(uuid, u -> new long[]{nextUserId.incrementAndGet(), 0});
        long series;
        synchronized (entry) {
            series = ++entry[1];
        }
        respond(out, 200, "text/plain", entry[0] + ";" + series + ";");
    }

    /** trace=1 starts and trace=0 stops the remote measurement of the user's test. */
    private void upcTrigger(Request request, OutputStream out) throws IOException {
        upcTriggers.put(key(request), "1".equals(request.query.get("trace")));
        respond(out, 200, "text/plain", "OK");
    }

    /** The servers that serverlist.json lists, by default this stand-in under the library's default server name. */
    public final List<Map<String, Object>> servers = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The results posted to redirect.php: the client's "ip" parameter, a tab, then the XML. */
    public final List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The native app's server list: {"serverList":[{name, hostname, port, testPorts, city, ...}]}. */
    private void serverList(Request request, OutputStream out) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>(servers);
        if (list.isEmpty()) {
            Map<String, Object> self = new LinkedHashMap<>();
            self.put("name", "Reference server stand-in");
            self.put("hostname", "speedtest-server.example");
            self.put("port", ports[0]);
            StringBuilder testPorts = new StringBuilder();
            for (int i = 1; i < ports.length; i++) {
                testPorts.append(i == 1 ? "" : ",").append(ports[i]);
            }
            self.put("testPorts", testPorts.toString());
            self.put("city", "Bern");
            self.put("country", "Switzerland");
            self.put("countryCode", "CH");
            self.put("weighting", 1);
            list.add(self);
        }
        StringBuilder json = new StringBuilder("{\"serverList\":[");
        for (int i = 0; i < list.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            int j = 0;
            for (Map.Entry<String, Object> field : list.get(i).entrySet()) {
                Object value = field.getValue();
                json.append(j++ == 0 ? "" : ",").append('"').append(field.getKey()).append("\":")
                        .append(value instanceof Number ? value.toString() : "\"" + value + "\"");
            }
            json.append('}');
        }
        respond(out, 200, "application/json", json.append("]}").toString());
    }

    /** Takes a posted result XML and keeps it; the answer is the number of results received so far. */
    private void redirect(Request request, OutputStream out) throws IOException {
        if (!"POST".equals(request.method)) {
            respond(out, 405, "text/plain", "POST a result");
            return;
        }
        results.add(request.query.getOrDefault("ip", "") + "\t" + new String(request.body(), StandardCharsets.UTF_8));
        respond(out, 200, "text/plain", "received " + results.size());
    }

    /** The client's address as the export service sees it: {"clientAddressInfo":{externalIp, externalHostname, ...}}. */
    private void clientAddressInfo(Request request, OutputStream out) throws IOException {
        InetAddress client = request.socket.getInetAddress();
        respond(out, 200, "application/json", "{\"clientAddressInfo\":{\"externalIp\":\"" + client.getHostAddress()
                + "\",\"externalHostname\":\"" + client.getHostName() + "\",\"ispName\":\"Reference server stand-in\"}}");
    }

    /** The connection types (connectionData XML) that exportConnectionTypes serves. */
    public volatile String connectionTypes = "<connectionData><connectionLocal><connectionLocalType id=\"lan\"/></connectionLocal>"
            + "<connectionDefault><connectionType id=\"Default\"/></connectionDefault>"
            + "<connectionProvider provider=\"Reference server stand-in\"><connectionType id=\"fiber\"/></connectionProvider></connectionData>";

    private void connectionTypes(Request request, OutputStream out) throws IOException {
        respond(out, 200, "application/xml", connectionTypes);
    }

    /** The map tiles asked for, as "zoom/x/y". */
    public final List<String> tiles = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A 256 x 256 PNG tile of one plain colour for /zoom/x/y.png. */
    private void tile(Request request, OutputStream out) throws IOException {
        tiles.add(request.path.substring(1, request.path.length() - 4));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(0xE8E4D8));
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        png.writeTo(out);
    }

    /** Arguments: [HTTP port (80)] [test ports, e.g. 8008-8020 or 8008,8009 (8008-8020)] [bind address (127.0.0.1)]. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        List<Integer> testPorts = new ArrayList<>();
        for (String range : (args.length > 1 ? args[1] : "8008-8020").split(",")) {
            String[] bounds = range.split("-");
            for (int p = Integer.parseInt(bounds[0]); p <= Integer.parseInt(bounds[bounds.length - 1]); p++) {
                testPorts.add(p);
            }
        }
        InetAddress bind = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        new ReferenceServer(bind, httpPort, testPorts.stream().mapToInt(Integer::intValue).toArray()).start();
        System.out.println("Reference server stand-in on " + bind.getHostAddress() + ", HTTP port " + httpPort + ", test ports " + testPorts);
        Thread.currentThread().join();
    }
}
