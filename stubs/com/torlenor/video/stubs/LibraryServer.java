/*
 * Stand-in for the video library's server, which can't be had here: HTTPS on 127.0.0.1 with the
 * endpoints MainActivity calls, doing their work in memory: episodes and their playback urls,
 * member sessions by cookie, CSRF tokens, and watch history with versions and sequences. Its
 * certificate is made at build time (scripts/android-build.sh), and the test JVM trusts it.
 */
package com.torlenor.video.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibraryServer {
    public static final String SESSION_COOKIE = "torlenor_member_session";
    private static final Pattern PLAYBACK = Pattern.compile("/api/v1/episodes/([^/]+)/playback");
    private static final Pattern HISTORY = Pattern.compile("/api/v1/member/history/([^/]+)");

    /** The running server; a test may add a context of its own. */
    public final HttpsServer http;
    /** Episode id to its media urls by format. */
    private final Map<String, Map<String, String>> episodes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        final long expiresAt;
        String csrfToken = "";
        final Map<String, JSONObject> history = new HashMap<>();

        Session(long expiresAt) {
            this.expiresAt = expiresAt;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private LibraryServer(HttpsServer http) {
        this.http = http;
    }

    /** Listens on a free port of 127.0.0.1. */
    public static LibraryServer start() throws Exception {
        char[] password = "library".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/library-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        LibraryServer server = new LibraryServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String origin() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void addEpisode(String id, String format, String url) {
        episodes.computeIfAbsent(id, key -> new LinkedHashMap<>()).put(format, url);
    }

    /** Opens a member session that lasts the given seconds; returns its cookie value. */
    public synchronized String logIn(long seconds) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(System.currentTimeMillis() / 1000 + seconds));
        return token;
    }

    /** Stores watch history as another device of the member would. */
    public synchronized void putHistory(String session, String episodeId, long positionMs,
                                        long durationMs) throws JSONException {
        sessions.get(session).history.put(episodeId, new JSONObject().put("episodeId", episodeId)
                .put("positionMs", positionMs).put("durationMs", durationMs)
                .put("sequence", 1).put("version", 1));
    }

    /** The stored history item, or null. */
    public synchronized JSONObject history(String session, String episodeId) {
        return sessions.get(session).history.get(episodeId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        try {
            response = route(exchange, exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath());
        } catch (Failure failure) {
            status = failure.status;
            response = message(failure.getMessage());
        } catch (JSONException error) {
            status = 400;
            response = message("请求格式错误");
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The JDK's HttpsServer can miss a request on a kept-alive TLS connection.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject route(HttpExchange exchange, String method, String path)
            throws Failure, JSONException, IOException {
        Matcher playback = PLAYBACK.matcher(path);
        Matcher history = HISTORY.matcher(path);
        if ("POST".equals(method) && playback.matches()) {
            return playback(playback.group(1), new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if ("GET".equals(method) && "/api/v1/member/me".equals(path)) {
            return new JSONObject().put("expiresAt", session(exchange).expiresAt);
        } else if ("GET".equals(method) && "/api/v1/member/auth/csrf".equals(path)) {
            Session session = session(exchange);
            session.csrfToken = UUID.randomUUID().toString();
            return new JSONObject().put("csrfToken", session.csrfToken);
        } else if ("GET".equals(method) && history.matches()) {
            JSONObject item = session(exchange).history.get(history.group(1));
            if (item == null) throw new Failure(404, "没有观看记录");
            return item;
        } else if ("PUT".equals(method) && history.matches()) {
            return saveHistory(exchange, history.group(1));
        }
        throw new Failure(404, "没有这个接口");
    }

    /** Answers with the first asked format that the episode has. */
    private JSONObject playback(String episodeId, JSONObject request)
            throws Failure, JSONException {
        Map<String, String> media = episodes.get(episodeId);
        if (media == null) throw new Failure(404, "没有这一集");
        JSONArray formats = request.getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            String url = media.get(formats.getString(i));
            if (url != null) {
                return new JSONObject().put("url", url).put("format", formats.getString(i))
                        .put("playbackId", UUID.randomUUID().toString());
            }
        }
        throw new Failure(406, "没有可播放的格式");
    }

    private JSONObject saveHistory(HttpExchange exchange, String episodeId)
            throws Failure, JSONException, IOException {
        Session session = session(exchange);
        String csrf = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        if (session.csrfToken.isEmpty() || !session.csrfToken.equals(csrf)) {
            throw new Failure(403, "CSRF 校验失败");
        }
        JSONObject stored = session.history.get(episodeId);
        long version = stored == null ? 0 : stored.getLong("version");
        long sequence = stored == null ? 0 : stored.getLong("sequence");
        if (!("\"" + version + "\"").equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
            throw new Failure(412, "观看记录已被更新");
        }
        JSONObject progress = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (progress.getLong("sequence") <= sequence) throw new Failure(409, "进度序号过旧");
        JSONObject item = new JSONObject().put("episodeId", episodeId)
                .put("playbackId", progress.getString("playbackId"))
                .put("positionMs", progress.getLong("positionMs"))
                .put("durationMs", progress.getLong("durationMs"))
                .put("sequence", progress.getLong("sequence"))
                .put("version", version + 1);
        session.history.put(episodeId, item);
        return item;
    }

    /** The live session named by the request's cookie. */
    private Session session(HttpExchange exchange) throws Failure {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = part.trim().split("=", 2);
            Session session = pair.length == 2 && SESSION_COOKIE.equals(pair[0])
                    ? sessions.get(pair[1]) : null;
            if (session != null && session.expiresAt > System.currentTimeMillis() / 1000) {
                return session;
            }
        }
        throw new Failure(401, "请先登录");
    }
}
