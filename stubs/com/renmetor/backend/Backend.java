// Stand-in for the app's own backend, which can't be had here: answers /api/push/act and
// /api/water/quick on a loopback port from what it is sent and what it has recorded.
// Start: Backend <port> [goal], goal 8 by default.
package com.renmetor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Backend {
    private final Set<String> sigs = new HashSet<>();
    private final Map<String, Integer> counts = new HashMap<>(), totals = new HashMap<>();
    private int goal;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, int goal) throws IOException {
        Backend backend = new Backend();
        backend.goal = goal;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", backend::answer);
        server.start();
        return server;
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        JSONObject out = new JSONObject();
        int code;
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            code = path.equals("/api/push/act") ? act(in, out)
                : path.equals("/api/water/quick") ? water(in, ex.getRequestHeaders().getFirst("authorization"), out)
                : 404;
        } catch (Exception e) {
            code = 400;
            out = new JSONObject(Map.of("message", "bad request: " + e.getMessage()));
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private int act(JSONObject in, JSONObject out) throws Exception {
        String u = in.optString("u"), cb = in.optString("cb"), sig = in.optString("sig");
        if (u.isEmpty() || cb.isEmpty() || sig.isEmpty()) {
            out.put("message", "u, cb and sig are required");
            return 400;
        }
        if (in.optLong("exp") < Instant.now().getEpochSecond()) {
            out.put("message", "this action has expired: " + cb);
            return 410;
        }
        boolean dup = !sigs.add(sig);
        String key = u + "\n" + cb;
        int count = dup ? counts.getOrDefault(key, 0) : counts.merge(key, 1, Integer::sum);
        boolean reached = !dup && count == goal;
        out.put("text", (dup ? "already recorded: " : "recorded: ") + cb + " " + count + "/" + goal)
            .put("dup", dup).put("waterGoal", reached && cb.startsWith("water"))
            .put("habitGoal", reached && !cb.startsWith("water"));
        return 200;
    }

    private int water(JSONObject in, String authorization, JSONObject out) throws Exception {
        String token = authorization != null && authorization.startsWith("Bearer ")
            ? authorization.substring(7).trim() : "";
        if (token.isEmpty()) {
            out.put("message", "a token is required");
            return 401;
        }
        String day = Instant.ofEpochMilli(in.getLong("at")).atZone(ZoneId.of(in.getString("zone")))
            .toLocalDate().toString();
        out.put("total", totals.merge(token + " " + day, in.getInt("ml"), Integer::sum));
        return 200;
    }
}
