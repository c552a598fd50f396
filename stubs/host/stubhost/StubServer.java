// Stand-in for the game's host and the ads server (not the real servers): one HTTP server on 127.0.0.1
// that the JVM's HTTP proxy setting points the app's own URLs at. It answers by the request's Host and
// path, from what it is sent and from the data files in stubs/: game/<version>/ holds the game's files,
// ads/ the app keys that sign requests and the ad settings that start and heart hand out.
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    static final String GAME_HOST = "s1.game.example";
    static final String ADS_HOST = "dsads.example";
    static final Path DATA = Paths.get("stubs");

    /** The game version announced: the name of the one folder in stubs/game, unless a test sets one. */
    public static String gameVersion;
    /** While a test sets it, the game host answers every request with 404. */
    public static boolean gameHostFails;
    /** App id to app key, from ads/apps.json; a test may change it. */
    public static JSONObject appKeys;
    /** Every event the ads server took, in order. */
    public static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        appKeys = new JSONObject(read("ads/apps.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (host.equals(GAME_HOST) && !gameHostFails && exchange.getRequestMethod().equals("GET")) {
                String version = gameVersion != null ? gameVersion : DATA.resolve("game").toFile().list()[0];
                if (path.equals("/android/vercheck.json")) {
                    body = new JSONObject().put("data", new JSONObject().put("version", version)).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/android/packages/" + version + ".zip")) {
                    body = zip(DATA.resolve("game").resolve(version));
                }
            } else if (host.equals(ADS_HOST) && exchange.getRequestMethod().equals("POST") && path.startsWith("/ads/")) {
                body = ads(path.substring(5), new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** The ads server: start, heart and event, each signed as the SDK signs them. */
    static String ads(String requestType, String text) throws Exception {
        JSONObject request = new JSONObject(text);
        String sign = String.valueOf(request.remove("sign"));
        String appKey = appKeys.optString(request.optString("appId"), null);
        JSONObject answer = new JSONObject();
        if (appKey == null || !sign.equals(sign(request, appKey))) {
            return answer.put("code", 102).put("msg", "sign error").toString();
        }
        answer.put("code", 100);
        if (requestType.equals("start")) {
            answer.put("currAdsChannel", 1).put("ads_ls", new JSONObject(read("ads/ads_ls.json")));
        } else if (requestType.equals("event")) {
            events.add(request);
            System.out.println("[ads server] event " + request);
        } else if (!requestType.equals("heart")) {
            return answer.put("code", 104).put("msg", "unknown request " + requestType).toString();
        }
        if (!requestType.equals("event")) {
            answer.put("ads_type", new JSONArray(read("ads/ads_type.json")));
        }
        return answer.toString();
    }

    /** The values in sorted key order, each followed by '#', then the app key: lowercase hex MD5. */
    static String sign(JSONObject request, String appKey) throws Exception {
        List<String> keys = new ArrayList<>();
        request.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(request.getString(key)).append('#');
        }
        text.append(appKey);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
