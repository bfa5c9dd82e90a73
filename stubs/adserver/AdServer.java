package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the ad server: a plain HTTP server on 127.0.0.1, in this process. It answers the
 * ad request (POST AD_PATH) for the placements it was started with, building each
 * answer from the request: ad type 3 an interstitial whose page links to a landing page, ad type
 * 1 a video ad with its video, end card and APK. It serves those files and the tracking URLs of
 * every list (one path per list and placement), and counts the requests on each path.
 */
public class AdServer {
    public static final String AD_PATH = "/Api/AdTrack/index";
    /** The package of the APK it serves (stubs/apk/AndroidManifest.xml). */
    public static final String PACKAGE = "com.example.advertised";
    private static final String[] EXT_LISTS = {"down_start", "down_succ", "install_start", "install_succ", "active"};

    private final HttpServer server;
    private final Set<String> placements;
    private final File apk;
    private final Map<String, Integer> hits = new TreeMap<>();
    private final Map<String, Integer> failing = new TreeMap<>();

    private AdServer(File apk, String... placements) throws IOException {
        this.apk = apk;
        this.placements = new HashSet<>(Arrays.asList(placements));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving these placements (magic keys) and the APK file. */
    public static AdServer start(File apk, String... placements) throws IOException {
        return new AdServer(apk, placements);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String adUrl() {
        return base() + AD_PATH;
    }

    /** The requests counted on the tracking path of list for placement. */
    public synchronized int hits(String placement, String list) {
        return hits.getOrDefault(trackPath(placement, list), 0);
    }

    public synchronized Map<String, Integer> hits() {
        return new TreeMap<>(hits);
    }

    /** The next times requests on path are answered 500. */
    public synchronized void fail(String path, int times) {
        failing.put(path, times);
    }

    public void stop() {
        server.stop(0);
    }

    private static String trackPath(String placement, String list) {
        return "/track/" + placement + "/" + list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean fail;
        synchronized (this) {
            hits.merge(path, 1, Integer::sum);
            fail = failing.getOrDefault(path, 0) > 0;
            if (fail)
                failing.merge(path, -1, Integer::sum);
        }
        try {
            if (fail)
                send(exchange, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
            else if (path.equals(AD_PATH))
                send(exchange, 200, "application/json", answer(exchange).toString().getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/track/"))
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/video/"))
                send(exchange, 200, "video/mp4", new byte[4096]);
            else if (path.startsWith("/apk/"))
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            else if (path.startsWith("/landing/") || path.startsWith("/page/"))
                send(exchange, 200, "text/html", page().getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The one advertised app's APK: every placement offers it at this address. */
    private String apkUrl() {
        return base() + "/apk/game.apk";
    }

    private String page() {
        return "<html><body><a href=\"" + apkUrl() + "\">Install</a></body></html>";
    }

    private JSONArray track(String placement, String list) {
        return new JSONArray().put(base() + trackPath(placement, list));
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject ad = request.getJSONObject("ad");
        String placement = ad.getString("magic_key");
        int adType = ad.getInt("ad_type");
        if (!placements.contains(placement) || (adType != 1 && adType != 3))
            return new JSONObject().put("code", 1).put("msg", "no ad for " + placement);
        JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok")
                .put("imp", track(placement, "imp")).put("click", track(placement, "click"))
                .put("package", PACKAGE).put("adtype", adType).put("lpg", apkUrl());
        JSONObject ext = new JSONObject();
        for (String list : EXT_LISTS)
            ext.put(list, track(placement, list));
        answer.put("adext", ext);
        if (adType == 3)
            return answer.put("html", "<html><body><a href=\"" + base() + "/landing/" + placement + ".html\">Open</a></body></html>");
        JSONObject video = new JSONObject().put("video_url", base() + "/video/" + placement + ".mp4")
                .put("html", page()).put("video_hurl", base() + "/page/" + placement + ".html")
                .put("video_start", track(placement, "video_start")).put("video_imp", track(placement, "video_imp"))
                .put("video_click", track(placement, "video_click"));
        return answer.put("is_touch", 1).put("video", video);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
