/*
 * Sends the border state, the online players and batches of terrain tiles to a website as JSON
 * over HTTP POST, driven by the server tick. tick() runs on the server thread, decides whether a
 * send is due, captures a Snapshot and drains terrain tiles there, then hands JSON building and
 * the request to one worker thread. A background scheduler resends the last snapshot, without
 * tiles, when no send was attempted for two minutes. Both paths start a send only through claim(),
 * which sets the shared busy flag, so at most one send is in flight; the worker clears busy when
 * it finishes. Snapshot.toJson groups each dimension's columns into connected areas, splits them
 * by owner and encodes them as runs per row.
 */
package de.selleria.grenzland.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Mod-Seite der Website-Anbindung: Der Grenzzustand wird regelmäßig per HTTP
 * an die Website geschickt, zusammen mit Portionen der Landschaft aus dem
 * {@link TerrainScanner}.
 *
 * <p>Der Bau des Zustands und das Senden laufen getrennt: Der Bau liest Welt
 * und Grenzbuch und passiert auf dem Serverthread; das Senden läuft auf einem
 * eigenen Arbeiterthread und hält keinen Takt an.</p>
 */
public final class WebBridge {

    private static final Gson GSON = new Gson();
    /**
     * Shared by all sends; this connect timeout of ten seconds is separate from the thirty-second
     * request timeout set in send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A single daemon thread, so sends run one after another and the thread does not keep the JVM
     * alive at shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Grenzland-Web");
        t.setDaemon(true);
        return t;
    });

    /** Spätestens alle zwei Minuten geht der Zustand auch ohne Änderung raus. */
    private static final int HEARTBEAT_TICKS = 20 * 120;
    /** Wurde so lange nichts gesendet, schickt der Hintergrundtakt den letzten Zustand erneut. */
    private static final long HEARTBEAT_MS = 120_000L;
    /** Der Hintergrundtakt: zweimal in der Minute wird nachgesehen, ob der Herzschlag fällig ist. */
    private static final ScheduledExecutorService IDLE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Grenzland-Web-Takt");
        t.setDaemon(true);
        return t;
    });

    /** Landschaftsstücke je Sendung. */
    private static final int TILES_PER_PUSH = 600;

    /**
     * Starting at half of Integer.MIN_VALUE makes tick - lastSentTick large and positive on the
     * first check without overflow: at tick 10 it is 10 + 1073741824; starting at MIN_VALUE
     * itself, the subtraction would wrap to a negative number.
     */
    private static int lastSentTick = Integer.MIN_VALUE / 2;
    /**
     * Border version per dimension at the last send; a differing map counts as a change in tick.
     */
    private static final Map<String, Integer> lastVersions = new HashMap<>();
    /**
     * Player UUID strings online at the last send, compared in the same way to notice joins and
     * leaves.
     */
    private static Set<String> lastOnline = Set.of();

    /**
     * True from a successful claim() until the worker's finally block; tick and idleHeartbeat both
     * skip while it is set.
     */
    private static volatile boolean busy;
    /**
     * Set by forcePush or after a lost claim; it bypasses the interval and change checks once and
     * is reset when tick commits to a send.
     */
    private static volatile boolean forced;
    private static volatile String lastResult = "noch nichts gesendet";
    private static volatile long lastSuccess;

    // letzter vollständiger Zustand – Grundlage für den Hintergrundtakt
    private static volatile Snapshot lastSnapshot;
    /**
     * Server of the last real send; the heartbeat needs it because send schedules work back onto
     * this server.
     */
    private static volatile MinecraftServer lastServer;

    static {
        // Runs on class load: the first check comes 30 seconds later, then 30 seconds after each
        // previous check has finished, since the delay is fixed rather than the rate.
        IDLE.scheduleWithFixedDelay(WebBridge::idleHeartbeat, 30, 30, TimeUnit.SECONDS);
    }
    // Zeitpunkt des letzten Sendeversuchs
    private static volatile long lastSendMillis;
    /**
     * Only read and written by result(), which runs on the worker thread, to suppress repeated log
     * lines.
     */
    private static String lastLogged = "";

    private WebBridge() {}

    /**
     * Both URL and token must be non-blank; otherwise tick and the heartbeat do nothing, including
     * terrain scanning.
     */
    public static boolean enabled() {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        return cfg.webUrl != null && !cfg.webUrl.isBlank()
                && cfg.webToken != null && !cfg.webToken.isBlank();
    }

    /** Letztes Ergebnis der Verbindung. */
    public static String status() {
        return lastResult;
    }

    public static long lastSuccess() {
        return lastSuccess;
    }

    /** Zustand und Landschaft beim nächsten Takt vollständig senden. */
    public static void forcePush() {
        // The flag is read at the next send check (a tick with remainder 10 modulo 20), skipping
        // the interval wait.
        forced = true;
        TerrainScanner.resendAll();
    }

    /** Vergisst alles bisher Gesendete. */
    public static void clear() {
        // busy and forced are not touched, so a send already handed to the worker still runs to
        // completion.
        lastSnapshot = null;
        lastServer = null;
        lastVersions.clear();
        lastOnline = Set.of();
        lastSentTick = Integer.MIN_VALUE / 2;
        TerrainScanner.clear();
    }

    /**
     * Expects to be called every tick with a rising counter: terrain is scanned on ticks divisible
     * by 20, and sends are checked ten ticks later in each second.
     */
    public static void tick(MinecraftServer server, int tick) {
        if (!enabled()) {
            return;
        }
        // Die Landschaft wird jede Sekunde weiter erfasst.
        if (tick % 20 == 0) {
            TerrainScanner.tick(server);
        }
        // Checking busy first avoids capturing a snapshot while the previous send is still
        // running.
        if (busy || tick % 20 != 10) {
            return;
        }
        boolean tilesWaiting = TerrainScanner.hasPending();
        // Wartet noch Landschaft, kommt alle zehn Sekunden die nächste Portion;
        // sonst gilt der eingestellte Abstand (mindestens zehn Sekunden).
        int interval = tilesWaiting ? 200 : Math.max(10, GrenzlandConfig.get().webIntervalSeconds) * 20;
        // Outside of forced mode this returns until the interval has passed since the last
        // committed send.
        if (!forced && tick - lastSentTick < interval) {
            return;
        }

        GrenzlandState state = GrenzlandState.get(server);
        Map<String, Integer> versions = new HashMap<>();
        state.borders().forEach((dim, border) -> versions.put(dim, border.version()));
        Set<String> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID().toString());
        }

        // Landschaft wartet → immer senden. Sonst nur bei Änderung oder spätestens
        // nach der Herzschlag-Frist.
        boolean changed = forced || tilesWaiting
                || !versions.equals(lastVersions)
                || !online.equals(lastOnline)
                || tick - lastSentTick >= HEARTBEAT_TICKS;
        if (!changed) {
            return;
        }
        // The comparison baselines are updated before claim(); if claim fails, forced is set again
        // so the next check sends despite the new lastSentTick.
        forced = false;
        lastSentTick = tick;
        lastVersions.clear();
        lastVersions.putAll(versions);
        lastOnline = online;

        Snapshot snapshot = Snapshot.capture(server, state);
        if (!claim()) {
            // the idle heartbeat started a send first; retry on the next check
            forced = true;
            return;
        }
        // Drained only after a successful claim, so tiles are taken out of the scanner only when a
        // send will actually run.
        Map<String, Long2ObjectOpenHashMap<byte[]>> tiles = TerrainScanner.drain(TILES_PER_PUSH);
        // Kept for idleHeartbeat, which resends exactly this capture.
        lastSnapshot = snapshot;
        lastServer = server;
        // Gesendet wird auf dem Arbeiterthread; scheitert es, kommt die Landschaft
        // auf dem Serverthread zurück in die Warteschlange.
        WORKER.execute(() -> {
            try {
                send(server, snapshot.toJson(tiles));
            } catch (Exception error) {
                result("Fehler: " + describe(error), error);
                // The drained tiles are handed back through server.execute so requeue runs on the
                // server thread, the same thread that drained them.
                server.execute(() -> TerrainScanner.requeue(tiles));
            } finally {
                // Cleared in finally so a failed send never blocks later sends.
                busy = false;
            }
        });
    }

    /** Sets busy unless a send is already running; false if it was. */
    private static synchronized boolean claim() {
        if (busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /**
     * Der Herzschlag im Hintergrund: schickt den letzten Zustand erneut, wenn
     * länger nichts gesendet wurde, damit die Website weiß, dass der Server noch
     * läuft. Gesendet wird das, was beim letzten echten Takt erfasst wurde, ohne
     * Landschaft.
     */
    private static void idleHeartbeat() {
        // The volatile fields are read once into locals so the checks and the queued task use the
        // same pair.
        Snapshot snapshot = lastSnapshot;
        MinecraftServer server = lastServer;
        if (snapshot == null || server == null || busy || !enabled()) {
            return;
        }
        // lastSendMillis is set at the start of every attempt, failed ones included, so a
        // heartbeat goes out only after 120000 ms without any attempt.
        if (System.currentTimeMillis() - lastSendMillis < HEARTBEAT_MS) {
            return;
        }
        if (!claim()) {
            return;
        }
        WORKER.execute(() -> {
            try {
                // An empty tile map makes toJson leave out palette and tiles; on failure nothing
                // needs requeueing.
                send(server, snapshot.toJson(Map.of()));
            } catch (Exception error) {
                result("Fehler: " + describe(error), error);
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Non-200 answers throw an IllegalStateException with the status and at most 200 characters of
     * the body; the callers catch it and report it through result().
     */
    private static void send(MinecraftServer server, String json) throws Exception {
        // Stamped before the request, so slow or failing attempts also hold back the heartbeat.
        lastSendMillis = System.currentTimeMillis();
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // One trailing slash is dropped so appending the path never produces a double slash.
        String base = cfg.webUrl.endsWith("/") ? cfg.webUrl.substring(0, cfg.webUrl.length() - 1) : cfg.webUrl;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/grenzland/push"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + cfg.webToken.trim())
                .header("User-Agent", "Grenzland-Mod")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            lastSuccess = System.currentTimeMillis();
            result("OK", null);
            // Die Website verlangt die ganze Landschaft erneut
            if (response.body().contains("\"resend_tiles\":true")) {
                // Run on the server thread through server.execute, like the requeue after a
                // failure.
                server.execute(TerrainScanner::resendAll);
            }
        } else {
            String body = response.body();
            throw new IllegalStateException("HTTP " + response.statusCode() + " "
                    + body.substring(0, Math.min(200, body.length())));
        }
    }

    /**
     * Sucht die tiefste Ursache mit Meldung und übersetzt Adress- und
     * Verbindungsfehler in verständliche Sätze.
     */
    private static String describe(Exception error) {
        // Walks down the cause chain until a throwable with a message is found or the chain ends,
        // then matches the class by its simple name.
        Throwable cause = error;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String name = cause.getClass().getSimpleName();
        if (name.equals("UnresolvedAddressException") || name.equals("UnknownHostException")) {
            return "Adresse nicht gefunden (Website noch nicht online oder webUrl falsch?)";
        }
        if (name.equals("ConnectException") || name.equals("HttpConnectTimeoutException")) {
            return "Website nicht erreichbar (" + (cause.getMessage() != null ? cause.getMessage() : name) + ")";
        }
        return cause.getMessage() != null ? cause.getMessage() : name;
    }

    /**
     * lastResult is always updated; the log gets a line only when the text differs from the
     * previous one, so a repeating error is logged once until another text such as OK comes in
     * between.
     */
    private static void result(String text, Exception error) {
        lastResult = text;
        // Nicht jedes Mal derselbe Satz ins Protokoll
        if (!text.equals(lastLogged)) {
            lastLogged = text;
            if (error == null) {
                Grenzland.LOGGER.info("Website-Verbindung: {}", text);
            } else {
                Grenzland.LOGGER.warn("Website-Verbindung: {}", text);
            }
        }
    }

    /**
     * Eine vollständige Momentaufnahme, auf dem Serverthread erfasst und später
     * als JSON gesendet.
     */
    private record Snapshot(Map<String, long[]> columns, Map<String, int[]> centers,
                            Map<String, Map<String, BlockPos>> homes, Map<String, Map<String, long[]>> owners,
                            Map<String, String> names, List<OnlinePlayer> online, JsonObject server) {

        /**
         * Copies everything from the live state into new maps on the server thread, so toJson on
         * the worker reads only this copy. Players are keyed by consent.publicId and named by
         * consent.publicName; for online players the name put last, from the player entity,
         * overwrites the one from homes or owners.
         */
        static Snapshot capture(MinecraftServer server, GrenzlandState state) {
            Map<String, long[]> columns = new HashMap<>();
            Map<String, int[]> centers = new HashMap<>();
            Map<String, Map<String, BlockPos>> homes = new HashMap<>();
            Map<String, Map<String, long[]>> owners = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            LiveConsent consent = LiveConsent.get(server);
            state.borders().forEach((dim, border) -> {
                columns.put(dim, border.toArray());
                centers.put(dim, new int[]{border.centerX(), border.centerZ()});
                // Spieler erscheinen nur unter ihrer öffentlichen Kennung und ihrem öffentlichen Namen.
                Map<String, BlockPos> dimHomes = new HashMap<>();
                state.homesIn(dim).forEach((uuid, pos) -> {
                    dimHomes.put(consent.publicId(uuid), pos);
                    names.put(consent.publicId(uuid), consent.publicName(uuid, state.playerName(uuid)));
                });
                homes.put(dim, dimHomes);
                Map<String, long[]> dimOwners = new HashMap<>();
                border.ownerColumns().forEach((uuid, keys) -> {
                    dimOwners.put(consent.publicId(uuid), keys);
                    names.put(consent.publicId(uuid), consent.publicName(uuid, state.playerName(uuid)));
                });
                owners.put(dim, dimOwners);
            });
            // When positions are off, x and z stay null and toJson writes no coordinates for that
            // player.
            boolean positions = GrenzlandConfig.get().webShowPositions;
            List<OnlinePlayer> online = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                String uuid = player.getUUID().toString();
                String id = consent.publicId(uuid);
                String name = consent.publicName(uuid, player.getName().getString());
                names.put(id, name);
                online.add(new OnlinePlayer(id, name,
                        BorderManager.dimKey(player.level()),
                        positions ? Mth.floor(player.getX()) : null,
                        positions ? Mth.floor(player.getZ()) : null));
            }

            JsonObject info = new JsonObject();
            info.addProperty("name", server.getMotd());
            info.addProperty("version", FabricLoader.getInstance()
                    .getModContainer("minecraft").map(ModContainer::getMetadata)
                    .map(meta -> meta.getVersion().getFriendlyString()).orElse(""));
            info.addProperty("online", online.size());
            info.addProperty("max", server.getMaxPlayers());
            // Integer division by 24000: a clock time of 50000 gives day 2.
            info.addProperty("day", server.overworld().getOverworldClockTime() / 24000L);

            return new Snapshot(columns, centers, homes, owners, names, online, info);
        }

        /**
         * Dimensions come from the keys of columns; homes and owners missing for a dimension
         * default to empty maps.
         */
        String toJson(Map<String, Long2ObjectOpenHashMap<byte[]>> tiles) {
            JsonObject root = new JsonObject();
            root.addProperty("v", 1);
            root.add("server", server);

            JsonObject dims = new JsonObject();
            columns.forEach((dim, cols) -> dims.add(dim, dimension(cols,
                    centers.get(dim), homes.getOrDefault(dim, Map.of()), owners.getOrDefault(dim, Map.of()))));
            root.add("dims", dims);

            JsonObject nameObj = new JsonObject();
            names.forEach(nameObj::addProperty);
            root.add("names", nameObj);

            JsonArray onlineArr = new JsonArray();
            for (OnlinePlayer p : online) {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", p.uuid());
                o.addProperty("name", p.name());
                o.addProperty("dim", p.dim());
                if (p.x() != null) {
                    o.addProperty("x", p.x());
                    o.addProperty("z", p.z());
                }
                onlineArr.add(o);
            }
            root.add("online", onlineArr);

            // Palette and tiles are written only with a non-empty tile map; each tile becomes an
            // array of chunk x, chunk z and the Base64 of its color bytes, grouped by dimension.
            if (!tiles.isEmpty()) {
                root.add("palette", GSON.toJsonTree(TerrainScanner.palette()));
                JsonObject tileObj = new JsonObject();
                Base64.Encoder b64 = Base64.getEncoder();
                tiles.forEach((dim, chunks) -> {
                    JsonArray arr = new JsonArray();
                    chunks.forEach((key, colors) -> {
                        JsonArray t = new JsonArray();
                        t.add(DimBorder.keyX(key));
                        t.add(DimBorder.keyZ(key));
                        t.add(b64.encodeToString(colors));
                        arr.add(t);
                    });
                    tileObj.add(dim, arr);
                });
                root.add("tiles", tileObj);
            }
            return GSON.toJson(root);
        }

        /** Vorberechnete Anzeigedaten je zusammenhängender Fläche – nur Geometrie. */
        private static JsonObject dimension(long[] columns, int[] center, Map<String, BlockPos> homes,
                                            Map<String, long[]> owners) {
            // Zu jeder Grundfläche die Kennung ihres Besitzers
            Long2ObjectOpenHashMap<String> ownerOf = new Long2ObjectOpenHashMap<>();
            // If a column appears under two owners, the owner handled last wins.
            owners.forEach((uuid, keys) -> { for (long k : keys) ownerOf.put(k, uuid); });

            LongOpenHashSet all = new LongOpenHashSet(columns);
            // The default of -1 marks columns not yet assigned to an area.
            Long2IntOpenHashMap areaOf = new Long2IntOpenHashMap();
            areaOf.defaultReturnValue(-1);
            List<LongArrayList> areas = new ArrayList<>();

            // Breitensuche über die 4-Nachbarschaft
            for (long start : columns) {
                // Columns already reached by an earlier search, or repeated in the array, start no
                // new area.
                if (areaOf.get(start) >= 0) continue;
                int id = areas.size();
                LongArrayList members = new LongArrayList();
                LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
                queue.enqueue(start);
                // Columns are marked when enqueued, not when dequeued, so none is enqueued twice.
                // Example: (0,0), (1,0) and (5,5) give area 0 with two columns and area 1 with
                // one.
                areaOf.put(start, id);
                while (!queue.isEmpty()) {
                    long k = queue.dequeueLong();
                    members.add(k);
                    int x = DimBorder.keyX(k);
                    int z = DimBorder.keyZ(k);
                    for (long n : new long[]{DimBorder.key(x + 1, z), DimBorder.key(x - 1, z),
                                             DimBorder.key(x, z + 1), DimBorder.key(x, z - 1)}) {
                        if (all.contains(n) && areaOf.get(n) < 0) {
                            areaOf.put(n, id);
                            queue.enqueue(n);
                        }
                    }
                }
                areas.add(members);
            }

            Map<Integer, List<String>> playersOf = new HashMap<>();
            JsonArray homeArr = new JsonArray();
            homes.forEach((uuid, pos) -> {
                JsonObject h = new JsonObject();
                h.addProperty("uuid", uuid);
                h.addProperty("x", pos.getX());
                h.addProperty("z", pos.getZ());
                homeArr.add(h);
                // A home on a column outside every area is still listed in homes but is attached
                // to no area.
                int id = areaOf.get(DimBorder.key(pos.getX(), pos.getZ()));
                if (id >= 0) {
                    playersOf.computeIfAbsent(id, key -> new ArrayList<>()).add(uuid);
                }
            });

            JsonArray areaArr = new JsonArray();
            for (int id = 0; id < areas.size(); id++) {
                LongArrayList members = areas.get(id);
                JsonObject area = new JsonObject();
                area.addProperty("size", members.size());
                area.add("players", GSON.toJsonTree(playersOf.getOrDefault(id, List.of())));
                area.add("rows", rows(members));
                area.add("owners", owners(members, ownerOf));
                areaArr.add(area);
            }

            JsonObject dim = new JsonObject();
            dim.add("center", GSON.toJsonTree(center));
            dim.addProperty("size", columns.length);
            dim.add("areas", areaArr);
            dim.add("homes", homeArr);
            return dim;
        }

        /** Teilt die Grundflächen einer Fläche nach ihren Besitzern auf. */
        private static JsonArray owners(LongArrayList members, Long2ObjectOpenHashMap<String> ownerOf) {
            Map<String, LongArrayList> parts = new HashMap<>();
            for (int i = 0; i < members.size(); i++) {
                long k = members.getLong(i);
                parts.computeIfAbsent(ownerOf.getOrDefault(k, ""), u -> new LongArrayList()).add(k);
            }
            // der größte Anteil vorn – "" steht für Grundflächen ohne Besitzer
            List<Map.Entry<String, LongArrayList>> sorted = new ArrayList<>(parts.entrySet());
            // Sorted by size, largest first, ties by key ascending, so at equal size the unowned
            // part comes first: sizes 5, 3 and 3 give 5, then the two 3s in key order.
            sorted.sort((a, b) -> b.getValue().size() != a.getValue().size()
                    ? Integer.compare(b.getValue().size(), a.getValue().size()) : a.getKey().compareTo(b.getKey()));
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, LongArrayList> e : sorted) {
                JsonObject part = new JsonObject();
                part.addProperty("uuid", e.getKey());
                part.addProperty("size", e.getValue().size());
                part.add("rows", rows(e.getValue()));
                arr.add(part);
            }
            return arr;
        }

        /** Lauflängenzerlegung: je Z-Reihe die zusammenhängenden X-Läufe. */
        private static JsonArray rows(LongArrayList members) {
            // Sortiert nach (z, x); das gekippte Vorzeichenbit von x ordnet negative x richtig ein
            long[] sorted = new long[members.size()];
            for (int i = 0; i < sorted.length; i++) {
                long k = members.getLong(i);
                // z goes into the signed high half, so negative rows sort first; flipping the sign
                // bit of x makes the unsigned low half follow signed order: x = -1 becomes
                // 0x7FFFFFFF and x = 0 becomes 0x80000000.
                sorted[i] = ((long) DimBorder.keyZ(k) << 32) | (DimBorder.keyX(k) ^ 0x80000000L) & 0xFFFFFFFFL;
            }
            Arrays.sort(sorted);
            JsonArray rows = new JsonArray();
            JsonArray row = null;
            int rowZ = 0;
            for (int i = 0; i < sorted.length; ) {
                int z = (int) (sorted[i] >> 32);
                // Flipping the sign bit again restores the original x.
                int startX = (int) sorted[i] ^ 0x80000000;
                int endX = startX;
                i++;
                // A run grows while the next key has the same z and x exactly one higher.
                while (i < sorted.length && (int) (sorted[i] >> 32) == z
                        && ((int) sorted[i] ^ 0x80000000) == endX + 1) {
                    endX++;
                    i++;
                }
                // Each row array holds z followed by start and end pairs: z = 2 with x = 3, 4, 5
                // and 7 becomes [2, 3, 5, 7, 7]. The null check covers the first run, whatever the
                // initial value of rowZ.
                if (row == null || rowZ != z) {
                    row = new JsonArray();
                    row.add(z);
                    rows.add(row);
                    rowZ = z;
                }
                row.add(startX);
                row.add(endX);
            }
            return rows;
        }
    }

    /**
     * x and z are null when positions are hidden, and toJson then writes neither.
     */
    private record OnlinePlayer(String uuid, String name, String dim, Integer x, Integer z) {}
}
