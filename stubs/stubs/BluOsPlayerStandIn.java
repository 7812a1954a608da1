// Stand-in for a BluOS network player (a device, not rebuilt): an HTTP server on 127.0.0.1 that
// keeps one player's state and answers the calls DeviceMain makes. Used by the start command and
// by the tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Keeps one player's state and serves it over loopback HTTP. A command under a known path changes
 * fields, raises the etag and wakes any waiting /Status poll. A poll holds its reply until the
 * etag moves, the timeout runs out or the player is switched off. Its queue is three fixed tracks
 * and three fixed presets, unlike a real player, which reports whatever it is playing.
 */
public class BluOsPlayerStandIn {
    private static final String[][] TRACKS = {
            {"Blue in Green", "Miles Davis", "Kind of Blue", "/Artwork?track=1"},
            {"A Love Supreme, Part I: Acknowledgement", "John Coltrane", "A Love Supreme", "/Artwork?track=2"},
            {"Take Five", "The Dave Brubeck Quartet", "Time Out", "/Artwork?track=3"},
    };
    private static final String[] PRESETS = {"Jazz Radio", "Classical Music Station", "News"};

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private boolean on;
    private int port;
    private int etag = 1;
    private int volume = 30;
    private int groupVolume = 30;
    private int mute = 0;
    private String state = "pause";
    private int shuffle = 0;
    private int repeat = 2;
    private int track = 1;
    private int preset = 0;
    private String slaves = "";

    /** Starts on the given port; 0 takes a free one. */
    public BluOsPlayerStandIn(int port) throws IOException {
        this.port = port;
        start();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bluos-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        on = true;
        etag++;
    }

    /** Switches the player off: open polls end and new connections are refused. */
    public void stop() {
        synchronized (this) {
            on = false;
            notifyAll();
        }
        server.stop(0);
    }

    public int port() {
        return port;
    }

    /** Every request received, as path and query. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = path + (query == null ? "" : "?" + query);
        requests.add(request);
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String body;
        int code = 200;
        synchronized (this) {
            try {
                body = "/Status".equals(path) ? status(q) : command(path, q);
            } catch (RuntimeException e) {
                body = "<error>" + e.getMessage() + "</error>";
                code = 400;
            }
            if (!on) {
                exchange.close();
                return;
            }
            if (body == null) {
                body = "<error>unknown path</error>";
                code = 404;
            }
            System.out.println("[player :" + port + "] GET " + request + " -> " + code + " " + summary());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Long poll: holds the reply while the asked etag is current, up to timeout seconds. */
    private String status(Map<String, String> q) {
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(q.getOrDefault("timeout", "0"));
        while (String.valueOf(etag).equals(q.get("etag")) && on) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean radio = preset > 0;
        String[] t = radio ? new String[]{PRESETS[preset - 1], "", "", "/Artwork?preset=" + preset}
                : TRACKS[track - 1];
        StringBuilder xml = new StringBuilder("<status etag=\"").append(etag).append("\">");
        element(xml, "volume", volume);
        element(xml, "mute", mute);
        element(xml, "groupVolume", groupVolume);
        element(xml, "state", radio && "play".equals(state) ? "stream" : state);
        element(xml, "shuffle", shuffle);
        element(xml, "repeat", repeat);
        element(xml, "image", "http://127.0.0.1:" + port + t[3]);
        element(xml, "title1", t[0]);
        if (!t[1].isEmpty()) {
            element(xml, "title2", t[1]);
            element(xml, "title3", t[2]);
        }
        return xml.append("</status>").toString();
    }

    private String command(String path, Map<String, String> q) {
        boolean group = "1".equals(q.get("tell_slaves"));
        switch (path) {
            case "/Volume":
                if (q.containsKey("level")) {
                    volume = clamp(Integer.parseInt(q.get("level")));
                } else if (q.containsKey("db")) {
                    volume = clamp(volume + Integer.parseInt(q.get("db")));
                } else if (q.containsKey("mute")) {
                    mute = Integer.parseInt(q.get("mute")) > 0 ? 1 : 0;
                } else {
                    throw new IllegalArgumentException("level, db or mute missing");
                }
                if (group) {
                    groupVolume = volume;
                }
                break;
            case "/Play":
                state = "play";
                break;
            case "/Pause":
                state = "pause";
                break;
            case "/Skip":
                preset = 0;
                track = track % TRACKS.length + 1;
                break;
            case "/Back":
                preset = 0;
                track = (track + TRACKS.length - 2) % TRACKS.length + 1;
                break;
            case "/Shuffle":
                shuffle = Integer.parseInt(q.get("state"));
                break;
            case "/Repeat":
                repeat = Integer.parseInt(q.get("state"));
                break;
            case "/Preset":
                String id = q.get("id");
                if ("+1".equals(id) || "-1".equals(id)) {
                    preset = (Math.max(preset, 1) - 1 + Integer.parseInt(id) + PRESETS.length) % PRESETS.length + 1;
                } else {
                    int n = Integer.parseInt(id);
                    if (n < 1 || n > PRESETS.length) {
                        throw new IllegalArgumentException("no preset " + n);
                    }
                    preset = n;
                }
                state = "play";
                break;
            case "/AddSlaves":
                // Only records the names and ports so they show in the log; unlike a real BluOS
                // player, no other player is grouped or told anything.
                slaves = q.get("slaves") + " ports " + q.get("ports");
                break;
            default:
                return null;
        }
        etag++;
        notifyAll();
        return "<ok/>";
    }

    private String summary() {
        return "etag=" + etag + " volume=" + volume + " groupVolume=" + groupVolume + " mute=" + mute
                + " state=" + state + " shuffle=" + shuffle + " repeat=" + repeat
                + (preset > 0 ? " preset=" + preset : " track=" + track)
                + (slaves.isEmpty() ? "" : " slaves=" + slaves);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private static void element(StringBuilder xml, String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
