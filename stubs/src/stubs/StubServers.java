// Starts the stand-ins for the three servers that can't be had here (the reseller panel, the IPTV
// server and TMDB) on loopback and points the app's settings at them. Shared HTTP helpers live here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServers {
    private static StubServers instance;
    private final HttpServer panel, iptv, tmdb;
    public final PanelStub panelStub;
    public final IptvStub iptvStub;
    public final TmdbStub tmdbStub;

    /** A request handler; org.json's JSONException is a checked exception on Android. */
    interface Handler { void handle(HttpExchange ex) throws Exception; }

    private StubServers(Path data) throws Exception {
        iptv = bind("stubs.iptv.port");
        panel = bind("stubs.panel.port");
        tmdb = bind("stubs.tmdb.port");
        iptvStub = new IptvStub(data, iptvUrl());
        panelStub = new PanelStub(data, panelUrl(), iptvUrl());
        tmdbStub = new TmdbStub(data);
        serve(iptv, iptvStub);
        serve(panel, panelStub);
        serve(tmdb, tmdbStub);
    }

    public static synchronized StubServers start() {
        try {
            if (instance == null) instance = new StubServers(Path.of(System.getProperty("stubs.data.dir", "stubs/data")));
        } catch (Exception e) {
            throw new IllegalStateException("stub servers failed to start: " + e, e);
        }
        System.setProperty("gpcpro.panel.url", instance.panelUrl());
        System.setProperty("gpcpro.tmdb.url", instance.tmdbUrl());
        System.setProperty("gpcpro.tmdb.key", instance.tmdbStub.apiKey());
        return instance;
    }

    public String panelUrl() { return base(panel) + "/"; }
    public String iptvUrl() { return base(iptv); }
    public String tmdbUrl() { return base(tmdb) + "/3/"; }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stubs.panel.port") == null) System.setProperty("stubs.panel.port", "8090");
        if (System.getProperty("stubs.iptv.port") == null) System.setProperty("stubs.iptv.port", "8091");
        if (System.getProperty("stubs.tmdb.port") == null) System.setProperty("stubs.tmdb.port", "8092");
        StubServers s = start();
        System.out.println("panel " + s.panelUrl() + "\niptv  " + s.iptvUrl() + "\ntmdb  " + s.tmdbUrl()
                + " (api key " + s.tmdbStub.apiKey() + ")");
        Thread.currentThread().join();
    }

    private static HttpServer bind(String portProperty) throws IOException {
        int port = Integer.parseInt(System.getProperty(portProperty, "0"));
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    private static void serve(HttpServer server, Handler handler) {
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) {}
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
        server.start();
    }

    private static String base(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort(); }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException { return Files.readString(file, StandardCharsets.UTF_8); }

    /** A plain solid rectangle as PNG bytes; colour "#RRGGBB". */
    static byte[] png(String colour, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.substring(1), 16);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
