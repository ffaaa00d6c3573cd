/*
 * Sends a player's own land cells, cut down by OwnCrop around their position, plus their home
 * point, to the configured website as a POST, and hands the player a one-time link to mark a
 * selection there. Both network calls run on one background worker thread, and their outcomes are
 * handed back to the server thread with server.execute. Open requests are kept in PENDING under a
 * short random id until they expire. tick polls one shared results endpoint and passes each
 * matching result to LandSale as a plain array of cells. Cells travel as row strips built by
 * toRows and read back by fromRows.
 */
package de.selleria.grenzland.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.LandSale;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grundst\u00fcck auf der Website einzeichnen. Ablauf:
 *
 *   1. Das eigene Land des Spielers (und sein Zuhause) wird mit einem Einmal-Link an die Website geschickt.
 *   2. Der Spieler bekommt den Link als klickbare Zeile und zeichnet dort seine Auswahl ein.
 *   3. Alle paar Sekunden fragen wir nach, ob Auswahlen zur\u00fcckgekommen sind, und reichen sie an
 *      {@link LandSale} weiter.
 */
public final class WebSale {

    /**
     * Only static members; no instances.
     */
    private WebSale() {}

    private static final Gson GSON = new Gson();
    /**
     * One shared client; the 10 second connect timeout applies to every request, and each request
     * adds its own 20 second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A single thread, so a link request and a poll never run at the same time. Being a daemon, it
     * does not keep the JVM alive on shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Grenzland-Verkauf");
        t.setDaemon(true);
        return t;
    });
    /**
     * Used for both the request id and the secret token that ends up in the link.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Wie lange ein Link gilt \u2013 danach ist die Auswahl verfallen. */
    private static final long LINK_MS = 2L * 60L * 60L * 1000L;
    /** Alle 5 Sekunden nachsehen, ob eine Auswahl zur\u00fcckgekommen ist. */
    private static final int POLL_TICKS = 20 * 5;

    /** Ein verschicktes Grundst\u00fcck, das auf die Auswahl wartet. */
    private record Pending(UUID seller, UUID buyer, String buyerName, String dim, long expires) {}

    /**
     * Keyed by the id sent in the request body and echoed back in each result. Written and read
     * from the server thread in the shown code; clear empties it all at once.
     */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * Set on the server thread before a poll is queued and reset by the worker in its finally
     * block, so at most one poll is in flight; volatile because both threads touch it.
     */
    private static volatile boolean polling;

    /** Ist die Verbindung eingerichtet? */
    public static boolean available() {
        return WebBridge.enabled();
    }

    /** Vergisst alle offenen Links. */
    public static void clear() {
        PENDING.clear();
    }

    /**
     * Trims the configured URL and drops one trailing slash, so "abc/" becomes "abc" and paths can
     * be appended with a leading slash. Only a single slash is removed.
     */
    private static String base() {
        String url = GrenzlandConfig.get().webUrl.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * URL-safe Base64 without padding: 6 bytes give 8 characters, 24 bytes give 32 characters.
     */
    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Zellen \u2192 Streifen in der Form der \u00dcbertragung \u2039[z, start, ende, ...]\u2039, Reihe f\u00fcr Reihe. */
    static JsonArray toRows(long[] columns) {
        // Works on a copy, so the caller's array is not reordered.
        long[] sorted = columns.clone();
        // Z vor X, damit nach Reihen sortiert wird; X wird dazu vorzeichenlos verschoben.
        for (int i = 0; i < sorted.length; i++) {
            // Z goes into the high 32 bits, so a signed sort orders by row first. X is raised by
            // 2^31 so that it fills the low 32 bits as a non-negative value and sorts correctly
            // within a row. X = -1 becomes 2147483647, X = 0 becomes 2147483648.
            sorted[i] = (((long) DimBorder.keyZ(sorted[i])) << 32) | (DimBorder.keyX(sorted[i]) + 2147483648L);
        }
        Arrays.sort(sorted);
        JsonArray rows = new JsonArray();
        JsonArray row = null;
        int rowZ = 0, start = 0, prev = 0;
        for (long k : sorted) {
            // Undoes the packing: an arithmetic shift restores the signed Z, and the low 32 bits
            // minus 2^31 restore X.
            int z = (int) (k >> 32);
            int x = (int) ((k & 0xFFFFFFFFL) + Integer.MIN_VALUE);
            // A new Z closes the previous row by writing its last open run, then opens a row whose
            // first element is Z.
            if (row == null || z != rowZ) {
                if (row != null) {
                    row.add(start);
                    row.add(prev);
                    rows.add(row);
                }
                row = new JsonArray();
                row.add(z);
                rowZ = z;
                start = prev = x;
                continue;
            }
            // Neighbouring X values extend the current run. A gap writes the run as a start/end
            // pair and begins a new one. Cells (3,0), (4,0), (6,0) and (1,-1) give
            // [[-1,1,1],[0,3,4,6,6]].
            if (x == prev + 1) {
                prev = x;
            } else {
                row.add(start);
                row.add(prev);
                start = prev = x;
            }
        }
        // The last open run and row are written only here. An empty input gives an empty array.
        if (row != null) {
            row.add(start);
            row.add(prev);
            rows.add(row);
        }
        return rows;
    }

    /** Streifen zur\u00fcck zu Zellen. \u2039limit\u2039, damit nichts ausufert, falls die Website spinnt. */
    static long[] fromRows(JsonArray rows, int limit) {
        LongArrayList out = new LongArrayList();
        for (JsonElement e : rows) {
            JsonArray row = e.getAsJsonArray();
            int z = row.get(0).getAsInt();
            // Reads start/end pairs after the leading Z. A trailing odd element is ignored, and a
            // pair with start greater than end yields no cells. [0,3,4,6,6] gives X 3, 4 and 6 at
            // Z 0.
            for (int i = 1; i + 1 < row.size(); i += 2) {
                int a = row.get(i).getAsInt(), b = row.get(i + 1).getAsInt();
                for (int x = a; x <= b; x++) {
                    // Once limit cells have been collected, everything else is dropped and the
                    // partial result is returned.
                    if (out.size() >= limit) {
                        return out.toLongArray();
                    }
                    out.add(DimBorder.key(x, z));
                }
            }
        }
        return out.toLongArray();
    }

    /**
     * Schickt das Grundst\u00fcck des Spielers auf die Website.
     * Dauert einen Augenblick (Netz!), deshalb im Hintergrund; das Ergebnis kommt danach zur\u00fcck.
     */
    public static void start(ServerPlayer seller, UUID buyer, String buyerName) {
        if (!available()) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.off",
                    "Auf diesem Server ist die Website-Verbindung nicht eingerichtet.").withStyle(ChatFormatting.RED));
            return;
        }
        MinecraftServer server = seller.level().getServer();
        String dim = BorderManager.dimKey(seller.level());
        DimBorder border = BorderManager.get(seller.level());
        String me = seller.getUUID().toString();

        // With no border for this level, or no owned cells left after cropping, the seller gets
        // the red message and nothing is sent.
        long[] own = border == null ? new long[0]
                : OwnCrop.crop(border.columnsOf(me), seller.getBlockX(), seller.getBlockZ());
        if (own.length == 0) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.no_land",
                    "Du hast in dieser Dimension kein eigenes Land.").withStyle(ChatFormatting.RED));
            return;
        }
        BlockPos home = GrenzlandState.get(server).getHome(seller.getUUID(), dim);

        // Non-alphanumeric Base64 characters ('-' and '_') are replaced by 'x', so the id stays
        // alphanumeric. The token is left as it is because it only appears in the link path.
        String id = random(6).replaceAll("[^A-Za-z0-9]", "x");
        String token = random(24);
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("token", token);
        body.addProperty("seller", me);
        body.addProperty("seller_name", seller.getName().getString());
        // A null buyer name is sent as an empty string.
        body.addProperty("buyer_name", buyerName == null ? "" : buyerName);
        body.addProperty("dim", dim);
        body.add("own", toRows(own));
        if (home != null) {
            JsonArray h = new JsonArray();
            h.add(home.getX());
            h.add(home.getZ());
            body.add("home", h);
        }
        // The same cap of 20,000 cells that apply later passes to fromRows.
        body.addProperty("max", 20_000);
        String json = GSON.toJson(body);

        seller.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.wait",
                "Einen Moment \u2013 der Link wird erstellt \u2026").withStyle(ChatFormatting.GRAY));

        // Only the UUID is captured for the background job; linkReady looks the player up again,
        // because they may have left by then.
        UUID sellerId = seller.getUUID();
        WORKER.execute(() -> {
            String error = null;
            try {
                HttpResponse<String> response = HTTP.send(
                        HttpRequest.newBuilder(URI.create(base() + GrenzlandConfig.get().api() + "/verkauf"))
                                .timeout(Duration.ofSeconds(20))
                                .header("Content-Type", "application/json")
                                .header("Authorization", "Bearer " + GrenzlandConfig.get().webToken.trim())
                                .header("User-Agent", "Grenzland-Mod")
                                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Only 201 counts as success. Any other status becomes an error text holding the
                // code and at most 300 characters of the body. An exception is reduced to its
                // class name.
                if (response.statusCode() != 201) {
                    String text = response.body() == null ? "" : response.body();
                    error = "HTTP " + response.statusCode() + " " + text.substring(0, Math.min(text.length(), 300));
                }
            } catch (Exception e) {
                error = e.getClass().getSimpleName();
            }
            // Copied into a final local so the lambda can capture it.
            String failure = error;
            // Back on the server thread, which is where PENDING is updated and the player gets
            // messaged.
            server.execute(() -> linkReady(server, sellerId, id, token, buyer, buyerName, dim, failure));
        });
    }

    /** Der Link steht (oder eben nicht) \u2013 jetzt bekommt der Spieler ihn als klickbare Zeile. */
    private static void linkReady(MinecraftServer server, UUID sellerId, String id, String token, UUID buyer, String buyerName, String dim, String error) {
        // May be null if the seller went offline while the request was running.
        ServerPlayer seller = server.getPlayerList().getPlayer(sellerId);
        if (error != null) {
            Grenzland.LOGGER.warn("Grundst\u00fcck einzeichnen: Website nicht erreichbar ({})", error);
            if (seller != null) {
                seller.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.failed",
                        "Die Website ist gerade nicht erreichbar \u2013 versuch es gleich noch einmal.")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }
        // Nur die jeweils letzte Anfrage eines Verk\u00e4ufers z\u00e4hlt.
        PENDING.values().removeIf(p -> p.seller().equals(sellerId));
        // Registered even when the seller is offline, so a selection made through an already known
        // link can still be applied. The expiry is two hours from now.
        PENDING.put(id, new Pending(sellerId, buyer, buyerName, dim, System.currentTimeMillis() + LINK_MS));

        if (seller == null) {
            return;
        }
        // The player's URL carries the token, while the id stays with the server for matching
        // results.
        String url = base() + GrenzlandConfig.get().page() + "/verkaufen/" + token;
        // In der Entwicklungsumgebung steht der Link zus\u00e4tzlich im Protokoll.
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            Grenzland.LOGGER.info("Testserver \u2013 Link zum Einzeichnen: {}", url);
        }
        seller.sendSystemMessage(Component.literal("\uD83D\uDDFA ")
                .append(Component.translatableWithFallback("grenzland.websale.link", "Hier klicken: Fl\u00e4che auf der Website einzeichnen")
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                                .withHoverEvent(new HoverEvent.ShowText(Component.translatableWithFallback("grenzland.websale.link_hover", "\u00d6ffnet deine private Karte auf karte.example"))))));
        seller.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.link_info",
                "Der Link gilt 2 Stunden und nur f\u00fcr dich \u2013 bitte nicht weitergeben. Wenn du fertig bist, kommt deine Auswahl von selbst hierher.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Fragt die Ergebnisse ab \u2013 im Hintergrund, damit der Server nicht haengt. Gebuendelt: ein Anruf holt alle Auswahlen. */
    public static void tick(MinecraftServer server, int tick) {
        // Runs every 100 ticks. It is skipped when nothing is pending, a poll is still running, or
        // the bridge is off.
        if (tick % POLL_TICKS != 0 || PENDING.isEmpty() || polling || !available()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Expired entries are dropped before asking, and no request is made if none remain.
        PENDING.values().removeIf(p -> p.expires() < now);
        if (PENDING.isEmpty()) {
            return;
        }
        polling = true;
        WORKER.execute(() -> {
            try {
                HttpResponse<String> response = HTTP.send(
                        HttpRequest.newBuilder(URI.create(base() + GrenzlandConfig.get().api() + "/verkauf/ergebnisse"))
                                .timeout(Duration.ofSeconds(20))
                                .header("Authorization", "Bearer " + GrenzlandConfig.get().webToken.trim())
                                .header("User-Agent", "Grenzland-Mod")
                                .GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 ends this round quietly; the finally block still
                // clears the flag.
                if (response.statusCode() != 200) {
                    return;
                }
                // Parsing happens on the worker. Only the collected JSON objects are handed to the
                // server thread, where apply runs for each in order.
                JsonArray results = JsonParser.parseString(response.body())
                        .getAsJsonObject().getAsJsonArray("results");
                List<JsonObject> list = new ArrayList<>();
                results.forEach(e -> list.add(e.getAsJsonObject()));
                if (!list.isEmpty()) {
                    server.execute(() -> list.forEach(r -> apply(server, r)));
                }
            } catch (Exception e) {
                // Failures are logged at debug level only; the next poll interval simply tries
                // again.
                Grenzland.LOGGER.debug("Grundst\u00fcck einzeichnen: Abfrage fehlgeschlagen", e);
            } finally {
                polling = false;
            }
        });
    }

    /** Eine zur\u00fcckgekommene Auswahl \u2013 geht direkt in den Verkaufsvorgang \u2039LandSale\u2039 \u00fcber. */
    private static void apply(MinecraftServer server, JsonObject result) {
        // Results with an unknown or expired id, or one replaced by a newer request from the same
        // seller, find no entry and are skipped.
        Pending p = PENDING.get(result.get("id").getAsString());
        // Dimension und Verk\u00e4ufer m\u00fcssen zur offenen Anfrage passen.
        if (p == null
                || !p.dim().equals(result.get("dim").getAsString())
                || !p.seller().toString().equals(result.get("seller").getAsString())) {
            return;
        }
        // Cells are rebuilt from the returned rows with the same 20,000 cap. Buyer, name and
        // dimension come from the stored entry, not from the result.
        long[] columns = fromRows(result.getAsJsonArray("rows"), 20_000);
        LandSale.applyWebSelection(server, p.seller(), p.buyer(), p.buyerName(), p.dim(), columns);
    }
}
