/*
 * Runs an in-memory ranking server with the JDK's HttpServer on a free loopback port. It makes
 * itself the JVM-wide HTTP proxy through the http.proxyHost and http.proxyPort system properties,
 * so Java URL connections in the same process are routed to it. Each request's query is decoded,
 * answered by pmode under the server's lock, and returned with status 200 as EUC-KR JSON. A
 * malformed or unknown request, including one with no pmode, gets result "false" with an empty
 * data array rather than an error status.
 */
package com.calrilin.colortiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ranking server's rank.php (the real server is not to be had). It keeps players
 * and scores in memory on 127.0.0.1 and speaks the game's protocol: pmode newbie, rename,
 * addscore, list and rank, answered as {"result","mode","data"} in EUC-KR. Type 1 ranks all
 * time, type 2 the last 7 days, with one best score per player, mode and type. start() points
 * Java's http.proxyHost and http.proxyPort at it, so the game keeps its URL.
 */
public class ScoreServer implements HttpHandler {
    static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;
    private static ScoreServer running;

    private final HttpServer server;
    final Map<String, String[]> players = new HashMap<>(); // id -> {name, key}
    final List<Object[]> scores = new ArrayList<>(); // {id, mode, score, time}

    private ScoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a fresh server in place of the last one. */
    public static synchronized ScoreServer start() throws IOException {
        if (running != null) running.server.stop(0);
        running = new ScoreServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
        return running;
    }

    /** The signature the native signer gives: FNV-1a 32 of key + id + mode + score, in hex. */
    static String sign(String text) {
        int hash = 0x811c9dc5;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x01000193;
        }
        return String.format("%08x", hash);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JSONObject body = new JSONObject();
        try {
            synchronized (this) {
                answer(q, body);
            }
        } catch (JSONException | RuntimeException e) {
            body = new JSONObject();
            try {
                body.put("result", "false").put("mode", String.valueOf(q.get("pmode"))).put("data", new JSONArray());
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = body.toString().getBytes("EUC-KR");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answer(Map<String, String> q, JSONObject body) throws JSONException {
        String id = q.get("id");
        String[] player = id == null ? null : players.get(id);
        JSONArray data = new JSONArray();
        boolean ok;
        String mode;
        switch (q.get("pmode")) {
            case "newbie": {
                mode = "adduser";
                String name = q.getOrDefault("name", "").trim();
                ok = !name.isEmpty() && id != null && player == null;
                if (ok) {
                    String key = UUID.randomUUID().toString().replace("-", "");
                    players.put(id, new String[] {name, key});
                    data.put(new JSONObject().put("key", key));
                }
                break;
            }
            case "rename": {
                mode = "rename";
                String name = q.getOrDefault("name", "").trim();
                ok = player != null && player[1].equals(q.get("key")) && !name.isEmpty();
                if (ok) {
                    player[0] = name;
                    data.put(new JSONObject().put("name", name));
                }
                break;
            }
            case "addscore": {
                mode = "add";
                String game = q.get("gamemode");
                String[] signed = q.getOrDefault("string", "").split("\\.");
                ok = player != null && player[1].equals(q.get("key")) && signed.length == 2
                        && signed[1].equals(sign(player[1] + id + game + signed[0]));
                if (ok) {
                    int score = Integer.parseInt(signed[0]);
                    scores.add(new Object[] {id, game, score, System.currentTimeMillis()});
                    data.put(new JSONObject().put("rank", String.valueOf(standing(best(game, 1)).indexOf(id) + 1)));
                }
                break;
            }
            case "list": {
                mode = "ranklist";
                ok = true;
                Map<String, Integer> best = best(q.get("mode"), Integer.parseInt(q.get("type")));
                List<String> ids = standing(best);
                int page = Integer.parseInt(q.get("page"));
                for (int i = page * 10; i < ids.size() && i < page * 10 + 10; i++) {
                    data.put(new JSONObject().put("name", players.get(ids.get(i))[0]).put("score", String.valueOf(best.get(ids.get(i)))));
                }
                break;
            }
            case "rank": {
                mode = "rank";
                ok = player != null;
                if (ok) {
                    Map<String, Integer> best = best(q.get("mode"), Integer.parseInt(q.get("type")));
                    List<String> ids = standing(best);
                    Integer score = best.get(id);
                    data.put(new JSONObject().put("rank", String.valueOf(ids.indexOf(id) + 1)).put("name", player[0])
                            .put("score", String.valueOf(score == null ? 0 : score)).put("total", String.valueOf(ids.size())));
                }
                break;
            }
            default:
                mode = q.get("pmode");
                ok = false;
        }
        body.put("result", String.valueOf(ok)).put("mode", mode).put("data", data);
    }

    /** Each player's best score in a game mode, over all time (type 1) or the last 7 days. */
    private Map<String, Integer> best(String game, int type) {
        Map<String, Integer> best = new HashMap<>();
        long since = type == 2 ? System.currentTimeMillis() - WEEK_MILLIS : Long.MIN_VALUE;
        for (Object[] s : scores) {
            if (s[1].equals(game) && (Long) s[3] >= since) best.merge((String) s[0], (Integer) s[2], Math::max);
        }
        return best;
    }

    /** Player ids by best score, highest first. */
    private List<String> standing(Map<String, Integer> best) {
        List<String> ids = new ArrayList<>(best.keySet());
        ids.sort((a, b) -> best.get(b) - best.get(a) != 0 ? best.get(b) - best.get(a) : a.compareTo(b));
        return ids;
    }
}
