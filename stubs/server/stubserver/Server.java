/*
 * Server stand-in (test/run support, not part of the app). It stands in for the app vendor's
 * servers, which can't be had: the show server ({S}/{abbr}/...), the group/shell server
 * ({S}/groups/...), the client sync server ({S}/{abbr}/v1...), the shell vendor host
 * (m.shell-vendor.example), the CDN hosts (static-cdn.example, static.coreapps.net,
 * static.cdn.example, files.example) and, as a plain sign-in stand-in, the Twitter API
 * (api.twitter.com oauth/... and 1.1/statuses/update.json). Its state comes from the data files in
 * stubs/server/data (see Store.java); what the app sends changes that state.
 *
 * Loopback only. Main port (default 18080): plain HTTP. It also runs an HTTPS listener (key store
 * stubs/server/stubserver.p12) and a proxy port that forwards plain HTTP to the main port and
 * CONNECT tunnels to the HTTPS listener, or to another stand-in for a host in its tunnels (and takes
 * SOCKS5, for clients that skip the JVM's HTTP proxy settings), so a run can reach the hosts named in URL literals either
 * with -Dhttp(s).proxyHost/Port or with -Djdk.net.hosts.file=stubs/server/hosts plus listeners on
 * 80/443. Usage: Server [port] [--data dir] [--proxy port, -1 = none] [--https port]... [--http port]...
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start binds the main plain listener first, because Store and Api are built from its loopback
 * base URL and sslContext later reads the key store beside the Store's data directory. It then
 * opens the extra HTTP, HTTPS and extra HTTPS listeners, and the proxy last. If any step throws,
 * stop closes what is open and an IllegalStateException is raised. Every listener sends each
 * exchange to handle, which wraps it in a Req (decoded path segments and query, body inflated when
 * gzip-encoded) and passes it to Api.route, answering 500 if routing throws.
 */
public class Server {
    static final String KEYSTORE_PASSWORD = "stubserver";

    Store store;
    Api api;
    final List<HttpServer> servers = new ArrayList<>();
    ServerSocket proxy;
    int port, httpsPort, proxyPort;
    /** CONNECT tunnels to these hosts go to the given loopback port instead of the HTTPS listener (another stand-in's). */
    public final Map<String, Integer> tunnels = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts on the given port with the data in stubs/server/data (or -Dstubserver.data). */
    public static Server start(int port) {
        return start(port, dataDir());
    }

    public static Server start(int port, File dataDir) {
        return start(port, dataDir, port == 0 ? 0 : port + 1, 0, new int[0], new int[0]);
    }

    /**
     * proxyPort: the forwarding proxy (0 = any free port, -1 = none); httpsPort: the HTTPS
     * listener that CONNECT tunnels reach (0 = any free port); extraHttp/extraHttps: more
     * listeners, e.g. 80 and 443. Port 0 for the main port picks a free one (see port()).
     */
    public static Server start(int port, File dataDir, int proxyPort, int httpsPort, int[] extraHttp, int[] extraHttps) {
        Server s = new Server();
        try {
            s.port = s.listen(port, false);
            s.store = new Store(dataDir, "http://127.0.0.1:" + s.port);
            s.api = new Api(s.store, "http://127.0.0.1:" + s.port);
            for (int p : extraHttp) {
                s.listen(p, false);
            }
            s.httpsPort = s.listen(httpsPort, true);
            for (int p : extraHttps) {
                s.listen(p, true);
            }
            if (proxyPort >= 0) {
                s.startProxy(proxyPort);
            }
            return s;
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("server stand-in failed to start: " + e, e);
        }
    }

    public void stop() {
        for (HttpServer h : servers) {
            h.stop(0);
        }
        try {
            if (proxy != null) {
                proxy.close();
            }
        } catch (IOException ignored) {
        }
    }

    public int port() {
        return port;
    }

    public int httpsPort() {
        return httpsPort;
    }

    public int proxyPort() {
        return proxyPort;
    }

    static File dataDir() {
        String p = System.getProperty("stubserver.data");
        if (p != null) {
            return new File(p);
        }
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/data");
            if (f.isDirectory()) {
                return f;
            }
        }
        return new File("stubs/server/data");
    }

    public static void main(String[] args) throws Exception {
        int port = 18080, proxyPort = -2, httpsPort = 0;
        File data = dataDir();
        List<Integer> http = new ArrayList<>(), https = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = new File(args[++i]); break;
                case "--proxy": proxyPort = Integer.parseInt(args[++i]); break;
                case "--https": if (httpsPort == 0) { httpsPort = Integer.parseInt(args[++i]); } else { https.add(Integer.parseInt(args[++i])); } break;
                case "--http": http.add(Integer.parseInt(args[++i])); break;
                default: port = Integer.parseInt(args[i]);
            }
        }
        Server s = start(port, data, proxyPort == -2 ? port + 1 : proxyPort, httpsPort,
                http.stream().mapToInt(Integer::intValue).toArray(), https.stream().mapToInt(Integer::intValue).toArray());
        System.out.println("server stand-in: http://127.0.0.1:" + s.port + " https port " + s.httpsPort + " proxy port " + s.proxyPort + " data " + data);
    }

    private int listen(int p, boolean tls) throws Exception {
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), p);
        HttpServer h;
        if (tls) {
            HttpsServer hs = HttpsServer.create(addr, 50);
            hs.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            h = hs;
        } else {
            h = HttpServer.create(addr, 50);
        }
        h.createContext("/", this::handle);
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        h.start();
        servers.add(h);
        return h.getAddress().getPort();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(store.dir.getAbsoluteFile().getParentFile(), "stubserver.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Plain HTTP requests are passed to the main port, CONNECT requests are tunnelled to the HTTPS listener, SOCKS5 connects by their port. */
    private void startProxy(int p) throws IOException {
        proxy = new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
        proxyPort = proxy.getLocalPort();
        Thread t = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket c = proxy.accept();
                    Thread w = new Thread(() -> tunnel(c), "stubserver-proxy");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stubserver-proxy");
        t.setDaemon(true);
        t.start();
    }

    private void tunnel(Socket c) {
        try (Socket client = c) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b = in.read(), socksPort = -1;
            if (b == 5) {
                socksPort = socks(client);
            } else if (b >= 0) {
                head.write(b);
            }
            while (socksPort < 0 && (b = in.read()) >= 0) {
                head.write(b);
                byte[] h = head.toByteArray();
                int n = h.length;
                if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') {
                    break;
                }
            }
            String line = head.toString("ISO-8859-1");
            boolean connect = line.startsWith("CONNECT ");
            int to = socksPort >= 0 ? socksPort : !connect ? port : tunnels.getOrDefault(line.substring(8, line.indexOf(':')), httpsPort);
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), to)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    up.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(up, client), "stubserver-proxy");
                back.setDaemon(true);
                back.start();
                pipe(client, up);
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    /** A SOCKS5 CONNECT (no authentication; its version byte is read): port 443 goes to the HTTPS listener, any other to the main port. */
    private int socks(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        in.readNBytes(in.read()); // the methods the client offers
        out.write(new byte[] {5, 0});
        byte[] req = in.readNBytes(4); // version, CONNECT, reserved, address type
        in.readNBytes(req[3] == 1 ? 4 : req[3] == 4 ? 16 : in.read());
        int target = in.read() << 8 | in.read();
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        return target == 443 ? httpsPort : port;
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Req r = new Req(x);
        try {
            api.route(r);
        } catch (Exception e) {
            e.printStackTrace();
            r.send(500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /** One request: path segments, decoded query, body, and the ways to answer it. */
    static final class Req {
        final HttpExchange x;
        final String method, path, host;
        String[] seg;
        final Map<String, String> q;
        final byte[] body;
        boolean sent;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            URI u = x.getRequestURI();
            method = x.getRequestMethod();
            path = u.getRawPath() == null ? "/" : u.getRawPath();
            String h = x.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(decode(p));
                }
            }
            seg = parts.toArray(new String[0]);
            q = parseQuery(u.getRawQuery());
            byte[] b = x.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) {
                b = new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes();
            }
            body = b;
        }

        String p(String k) {
            return q.get(k);
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, String> form() {
            return parseQuery(text());
        }

        String header(String k) {
            return x.getRequestHeaders().getFirst(k);
        }

        void send(int status, String type, byte[] data) throws IOException {
            sent = true;
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream o = x.getResponseBody()) {
                    o.write(data);
                }
            }
        }

        void json(Object o) throws IOException {
            json(200, o);
        }

        void json(int status, Object o) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        void text(int status, String s) throws IOException {
            send(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void html(String title, String bodyHtml) throws IOException {
            send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                    + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            x.getResponseHeaders().set("Location", location);
            send(302, "text/plain", new byte[0]);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) {
                m.put(decode(kv), "");
            } else {
                m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String date(long seconds, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(new Date(seconds * 1000));
    }

    /** A placeholder picture: one solid square whose colour comes from the name, as a PNG. */
    static byte[] png(String name, int size) {
        int[] palette = {0x3F7FBF, 0xBF5F3F, 0x4FA05F, 0x9F5FBF, 0xC0A040, 0x40A0A0, 0xB04070, 0x708090};
        int rgb = palette[Math.floorMod(name.hashCode(), palette.length)];
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    boolean edge = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
                    int c = edge ? 0x202020 : rgb;
                    raw.write(c >> 16);
                    raw.write(c >> 8);
                    raw.write(c);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, size);
            int32(ihdr, size);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    /** A small PDF with one page per entry of pages, each showing its line of text. */
    static byte[] pdf(List<String> pages) {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add(null);
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (String text : pages) {
            String content = "BT /F1 18 Tf 50 700 Td (" + text.replace("\\", "").replace("(", "[").replace(")", "]") + ") Tj ET";
            objs.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + objs.size() + " 0 R >>");
            kids.append(objs.size()).append(" 0 R ");
        }
        objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            sb.append(String.format("%010d 00000 n \n", o));
        }
        sb.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }
}
