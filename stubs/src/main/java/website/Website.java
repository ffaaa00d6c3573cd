// Stand-in for the live-map website behind webUrl: stores pushed state and tiles, takes sale drafts, serves their draw page and hands back the submitted selections.
package website;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Website {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    private static String token;
    private static String lastState = "{}";
    private static final Map<String, Map<String, String>> tiles = new HashMap<>();
    private static final Map<String, JsonObject> drafts = new HashMap<>();
    private static final List<JsonObject> results = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        token = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                log("error", ex.getRequestURI().getPath() + ": " + e);
                reply(ex, 400, "text/plain", "bad request: " + e.getMessage());
            }
        });
        server.start();
        log("start", "listening on http://127.0.0.1:" + port + (token == null ? " (any token)" : " (token required)"));
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int draw = path.indexOf("/verkaufen/");
        if (draw >= 0) {
            drawPage(ex, method, path.substring(draw + 11), body);
            return;
        }
        boolean api = path.endsWith("/push") || path.endsWith("/verkauf") || path.endsWith("/verkauf/ergebnisse");
        if (api && token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            log("denied", method + " " + path + ": wrong or missing Bearer token");
            reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
        } else if (method.equals("POST") && path.endsWith("/push")) {
            push(ex, body);
        } else if (method.equals("GET") && path.endsWith("/push")) {
            reply(ex, 200, "application/json", lastState);
        } else if (method.equals("POST") && path.endsWith("/verkauf")) {
            JsonObject d = JsonParser.parseString(body).getAsJsonObject();
            for (String k : new String[]{"id", "token", "seller", "dim", "own"}) {
                if (!d.has(k)) {
                    throw new IllegalArgumentException("missing " + k);
                }
            }
            drafts.put(d.get("token").getAsString(), d);
            log("verkauf", "draft " + d.get("id").getAsString() + " of " + d.get("seller_name").getAsString()
                    + " for '" + d.get("buyer_name").getAsString() + "' in " + d.get("dim").getAsString() + ": "
                    + cells(d.getAsJsonArray("own")).size() + " own cells, home " + d.get("home") + ", max " + d.get("max")
                    + "; draw page .../verkaufen/" + d.get("token").getAsString());
            reply(ex, 201, "application/json", "{\"ok\":true}");
        } else if (method.equals("GET") && path.endsWith("/verkauf/ergebnisse")) {
            JsonArray arr = new JsonArray();
            results.forEach(arr::add);
            results.clear();
            JsonObject out = new JsonObject();
            out.add("results", arr);
            log("ergebnisse", "handed back " + arr.size() + " selections");
            reply(ex, 200, "application/json", out.toString());
        } else {
            log("404", method + " " + path);
            reply(ex, 404, "text/plain", "not found");
        }
    }

    private static void push(HttpExchange ex, String body) throws IOException {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        lastState = body;
        JsonObject dims = root.getAsJsonObject("dims");
        int columns = 0;
        for (String dim : dims.keySet()) {
            columns += dims.getAsJsonObject(dim).get("size").getAsInt();
        }
        List<String> names = new ArrayList<>();
        root.getAsJsonArray("online").forEach(p -> names.add(p.getAsJsonObject().get("name").getAsString()
                + " " + p.getAsJsonObject().get("uuid").getAsString()));
        int fresh = 0;
        if (root.has("tiles")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("tiles").entrySet()) {
                for (JsonElement t : e.getValue().getAsJsonArray()) {
                    JsonArray a = t.getAsJsonArray();
                    tiles.computeIfAbsent(e.getKey(), k -> new HashMap<>()).put(a.get(0) + "," + a.get(1), a.get(2).getAsString());
                    fresh++;
                }
            }
        }
        int stored = tiles.values().stream().mapToInt(Map::size).sum();
        log("push", "version " + root.getAsJsonObject("server").get("version").getAsString() + ", " + dims.size() + " dimensions, " + columns + " columns, " + names.size() + " players " + names + ", "
                + root.getAsJsonArray("parcels").size() + " parcels, " + stored + " tiles (" + fresh + " in this push)"
                + (stored == 0 ? ", asking for resend_tiles" : ""));
        reply(ex, 200, "application/json", stored == 0 ? "{\"ok\":true,\"resend_tiles\":true}" : "{\"ok\":true}");
    }

    private static void drawPage(HttpExchange ex, String method, String key, String body) throws IOException {
        JsonObject d = drafts.get(key);
        if (d == null) {
            log("verkaufen", "unknown link " + key);
            reply(ex, 404, "text/plain", "Link unbekannt");
            return;
        }
        if (method.equals("GET")) {
            StringBuilder rows = new StringBuilder();
            for (JsonElement r : d.getAsJsonArray("own")) {
                rows.append(r.toString().replaceAll("[\\[\\]]", "").replace(',', ' ')).append('\n');
            }
            log("verkaufen", "draw page for " + d.get("seller_name").getAsString());
            reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Grundstück einzeichnen</h1><p>"
                    + esc(d.get("seller_name").getAsString()) + " → " + esc(d.get("buyer_name").getAsString()) + " in "
                    + esc(d.get("dim").getAsString()) + ", Zuhause " + d.get("home") + ", höchstens " + d.get("max")
                    + " Blöcke.</p><p>Eine Reihe je Zeile: z x_start x_ende [x_start x_ende ...]; gezeigt ist dein ganzes Land.</p>"
                    + "<form method=\"post\"><textarea name=\"rows\" rows=\"20\" cols=\"60\">" + rows
                    + "</textarea><br><button>Auswahl senden</button></form></body></html>");
            return;
        }
        JsonArray rows;
        if (body.trim().startsWith("[") || body.trim().startsWith("{")) {
            JsonElement e = JsonParser.parseString(body);
            rows = e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().getAsJsonArray("rows");
        } else {
            String text = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("rows=")) {
                    text = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            rows = new JsonArray();
            for (String line : text.split("\n")) {
                JsonArray row = new JsonArray();
                Matcher m = NUMBER.matcher(line);
                while (m.find()) {
                    row.add(Integer.parseInt(m.group()));
                }
                if (row.size() >= 3) {
                    rows.add(row);
                }
            }
        }
        Set<Long> chosen = cells(rows);
        chosen.removeAll(cells(d.getAsJsonArray("own")));
        int max = d.has("max") ? d.get("max").getAsInt() : Integer.MAX_VALUE;
        int count = cells(rows).size();
        if (count == 0 || !chosen.isEmpty() || count > max) {
            String why = count == 0 ? "keine Felder gewählt" : !chosen.isEmpty()
                    ? chosen.size() + " Felder liegen außerhalb deines Landes" : count + " Felder, höchstens " + max;
            log("verkaufen", "selection of " + d.get("seller_name").getAsString() + " refused: " + why);
            reply(ex, 400, "text/plain; charset=utf-8", "Auswahl abgelehnt: " + why);
            return;
        }
        JsonObject r = new JsonObject();
        r.add("id", d.get("id"));
        r.add("dim", d.get("dim"));
        r.add("seller", d.get("seller"));
        r.add("rows", rows);
        results.add(r);
        log("verkaufen", "selection of " + d.get("seller_name").getAsString() + " for draft " + d.get("id").getAsString()
                + ": " + count + " cells in " + rows.size() + " rows " + rows);
        reply(ex, 200, "text/html; charset=utf-8", "<html><body><p>✔ Auswahl gespeichert: " + count
                + " Blöcke. Sie erscheint gleich im Spiel.</p></body></html>");
    }

    // Rows [z, start, end, start, end, ...] expanded to cells (x in the high half, like the mod's keys).
    private static Set<Long> cells(JsonArray rows) {
        Set<Long> out = new HashSet<>();
        for (JsonElement e : rows) {
            JsonArray row = e.getAsJsonArray();
            int z = row.get(0).getAsInt();
            for (int i = 1; i + 1 < row.size(); i += 2) {
                for (int x = row.get(i).getAsInt(); x <= row.get(i + 1).getAsInt(); x++) {
                    out.add(((long) x << 32) | (z & 0xFFFFFFFFL));
                }
            }
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void log(String kind, String text) {
        System.out.println("[website] " + kind + ": " + text);
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
