/*
 * Publishes the server's SMP state to a website by POSTing one JSON document to the configured
 * URL. The server-tick hook checks once per second, half a second after each terrain scan step,
 * whether anything changed. If so, it captures a Snapshot on the server thread along with up to
 * TILES_PER_PUSH drained terrain tiles, then hands the JSON build and HTTP call to a single worker
 * thread. A separate timer thread resends the last Snapshot without tiles when nothing has gone
 * out for two minutes. The volatile busy flag is shared by all three threads: while it is set,
 * neither path starts another send, and tiles from a failed send are put back on the server
 * thread.
 */
package de.selleria.grenzland.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.selleria.borderlandse.NetherGate;
import de.selleria.borderlandse.SeState;
import de.selleria.borderlandse.TeamColors;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.LandSale;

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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

/**
 * Veröffentlicht den SMP-Zustand für eine Website: Grenzen, Homes,
 * Verkaufsgrundstücke, Online-Liste, Streamer-Teams und Terrain-Kacheln.
 *
 * Namen und IDs der Spieler laufen über LiveConsent; Positionen der
 * Online-Spieler gehen nur mit eigenem Schalter raus.
 *
 * Snapshot und Terrain werden auf dem Server-Thread gebaut (dort liegen die
 * Welt-Daten), das Senden läuft auf einem Hintergrund-Thread. Ändert sich nichts,
 * geht nichts raus; ein Heartbeat alle zwei Minuten hält die Website frisch.
 * Ausfälle der Website bremsen das Spiel nicht, gleiche Meldungen werden nur
 * einmal geloggt.
 */
public final class WebBridge {
    /**
     * One shared Gson instance serializes the final document and also converts arrays and lists
     * into JSON trees.
     */
    private static final Gson GSON = new Gson();
    /**
     * Connection attempts give up after 10 seconds; send() adds a separate 30-second limit for the
     * whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * A single worker thread, so JSON building and POSTs run strictly one after another; as a
     * daemon thread it never keeps the JVM alive at shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Grenzland-Web");
        t.setDaemon(true);
        return t;
    });

    // alle 120 Sekunden pushen, auch ohne Änderung
    private static final int HEARTBEAT_TICKS = 20 * 120;
    /**
     * The same two minutes in wall-clock milliseconds, used by idleHeartbeat, which runs on its
     * own thread whether or not ticks arrive.
     */
    private static final long HEARTBEAT_MS = 120_000L;

    // eigener Takt für den Heartbeat, unabhängig von den Server-Ticks
    private static final ScheduledExecutorService IDLE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Grenzland-Web-Takt");
        t.setDaemon(true);
        return t;
    });

    // pro Push höchstens so viele neue Kacheln
    private static final int TILES_PER_PUSH = 600;

    private WebBridge() {
    }

    /**
     * Starts far in the past, so on the first check tick - lastSentTick exceeds any interval and
     * the heartbeat limit, and the first check sends.
     */
    private static int lastSentTick = -(1 << 30);
    /**
     * Border version per dimension key as of the last send; any difference in this map means some
     * border changed.
     */
    private static final Map<String, Integer> lastVersions = new HashMap<>();
    /**
     * UUID strings of the players online at the last send, compared to detect joins and leaves.
     */
    private static Set<String> lastOnline = Set.of();
    /**
     * Set on the thread that starts a send and cleared by the worker in finally; while it is set,
     * tick and idleHeartbeat start nothing new.
     */
    private static volatile boolean busy;
    /**
     * Set by requestPush and forcePush from any thread; tick consumes it and skips both the
     * interval wait and the change test.
     */
    private static volatile boolean forced;
    private static volatile String lastResult = "noch nichts gesendet";
    private static volatile long lastSuccess;
    /**
     * The text last written to the log; only result() reads or writes it.
     */
    private static String lastLogged = "";
    /**
     * The last captured Snapshot and its server, kept so idleHeartbeat can resend without touching
     * world data; both are null until the first send from tick and again after clear().
     */
    private static volatile Snapshot lastSnapshot;
    private static volatile MinecraftServer lastServer;
    /**
     * Wall-clock time of the last send attempt, whether it succeeded or not.
     */
    private static volatile long lastSendMillis;

    static {
        // Scheduled once at class load: the first run is 30 seconds later, then 30 seconds after
        // each run ends, so an idle resend follows roughly 120 to 150 seconds after the last
        // attempt.
        IDLE.scheduleWithFixedDelay(WebBridge::idleHeartbeat, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * URL and token must both be non-blank; otherwise tick and the idle heartbeat do nothing at
     * all.
     */
    public static boolean enabled() {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        return cfg.webUrl != null && !cfg.webUrl.isBlank()
                && cfg.webToken != null && !cfg.webToken.isBlank();
    }

    /** Menschenlesbarer Stand der letzten Sendung. */
    public static String status() {
        return lastResult;
    }

    public static long lastSuccess() {
        return lastSuccess;
    }

    /** Nächster Takt soll sofort senden. */
    public static void requestPush() {
        forced = true;
    }

    /** Sofort neu senden und das ganze Terrain nachliefern. */
    public static void forcePush() {
        forced = true;
        // Besides forcing the next push, this asks the scanner to deliver every tile again; the
        // tiles then leave in batches of at most TILES_PER_PUSH per push.
        TerrainScanner.resendAll();
    }

    /** Altstand vergessen, beim nächsten Takt komplett neu senden. */
    public static void clear() {
        // Dropping the snapshot stops idle heartbeats until tick captures a new one. The emptied
        // version map and the reset tick make the next check count as changed.
        lastSnapshot = null;
        lastServer = null;
        lastVersions.clear();
        lastOnline = Set.of();
        lastSentTick = -(1 << 30);
        TerrainScanner.clear();
    }

    public static void tick(MinecraftServer server, int tick) {
        if (!enabled()) {
            return;
        }
        // Terrain jede Sekunde einen Schritt weiterscannen
        if (tick % 20 == 0) {
            TerrainScanner.tick(server);
        }
        // im eingestellten Abstand prüfen; ist noch Terrain ausständig, alle 10 Sekunden
        if (busy || tick % 20 != 10) {
            return;
        }
        // Waiting tiles shorten the interval to 200 ticks. Otherwise the configured seconds are
        // used, with a floor of 10: a setting of 5 gives 200 ticks, and 60 gives 1200.
        boolean tilesWaiting = TerrainScanner.hasPending();
        int interval = tilesWaiting ? 20 * 10 : Math.max(10, GrenzlandConfig.get().webIntervalSeconds) * 20;
        // Only forced skips the interval; every other trigger, including the heartbeat, is tested
        // only after the interval has passed.
        if (!forced && tick - lastSentTick < interval) {
            return;
        }

        GrenzlandState state = GrenzlandState.get(server);
        // Border versions and online UUIDs are cheap to collect, so they are compared with the
        // previous send before anything expensive is built.
        Map<String, Integer> versions = new HashMap<>();
        state.borders().forEach((dim, border) -> versions.put(dim, border.version()));
        Set<String> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID().toString());
        }

        // Once the interval has passed, a send happens if it is forced, tiles are waiting, a
        // border version or the online set differs, or 2400 ticks have passed since the last send.
        boolean changed = forced || tilesWaiting
                || !versions.equals(lastVersions)
                || !online.equals(lastOnline)
                || tick - lastSentTick >= HEARTBEAT_TICKS;
        if (!changed) {
            return;
        }
        // State is recorded before the send succeeds, so a failed send is not seen as a change
        // again. The next attempt comes from waiting (requeued) tiles, the heartbeat or a real
        // change.
        forced = false;
        lastSentTick = tick;
        lastVersions.clear();
        lastVersions.putAll(versions);
        lastOnline = online;

        // Snapshot auf dem Server-Thread bauen, Senden auf dem Hintergrund-Thread.
        // busy wird gesetzt, bevor die Arbeit rausgeht.
        Snapshot snapshot = Snapshot.capture(server, state);
        if (!claim()) {
            // the idle heartbeat started a send first; retry on the next check
            forced = true;
            return;
        }
        // Takes up to TILES_PER_PUSH tiles out of the scanner's queue; the worker then owns them
        // until it either sends them or hands them back.
        Map<String, Long2ObjectOpenHashMap<byte[]>> tiles = TerrainScanner.drain(TILES_PER_PUSH);
        // Stored for idleHeartbeat, which resends exactly this snapshot without tiles.
        lastSnapshot = snapshot;
        lastServer = server;
        WORKER.execute(() -> {
            try {
                // The JSON is built on the worker from captured data only, so the server thread
                // pays only for the capture.
                send(server, snapshot.toJson(tiles));
            } catch (Exception e) {
                result("Fehler: " + describe(e), e);
                // nicht angekommen -> Kacheln auf dem Server-Thread zurück in die Warteschlange
                server.execute(() -> TerrainScanner.requeue(tiles));
            } finally {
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

    /** Sendet den letzten Snapshot erneut, wenn seit dem Heartbeat-Abstand nichts rausging. */
    private static void idleHeartbeat() {
        // Both fields are read once into locals, so a concurrent clear() cannot null them between
        // the check and the send.
        Snapshot snapshot = lastSnapshot;
        MinecraftServer server = lastServer;
        if (snapshot == null || server == null || busy || !enabled()) {
            return;
        }
        // This runs every 30 seconds but sends only if 120000 ms have passed since the last
        // attempt, whether that attempt came from tick or from an earlier heartbeat.
        if (System.currentTimeMillis() - lastSendMillis < HEARTBEAT_MS) {
            return;
        }
        if (!claim()) {
            return;
        }
        WORKER.execute(() -> {
            try {
                // Sent with an empty tile map, so the JSON carries neither palette nor tiles, and
                // no failed tiles need to be requeued.
                send(server, snapshot.toJson(Map.of()));
            } catch (Exception e) {
                result("Fehler: " + describe(e), e);
            } finally {
                busy = false;
            }
        });
    }

    private static void send(MinecraftServer server, String json) throws Exception {
        // Stamped before the request goes out, so failed attempts also postpone the idle
        // heartbeat.
        lastSendMillis = System.currentTimeMillis();
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // At most one trailing slash is stripped before api() and /push are appended, so a base
        // URL with or without a final slash gives the same endpoint.
        String base = cfg.webUrl.endsWith("/") ? cfg.webUrl.substring(0, cfg.webUrl.length() - 1) : cfg.webUrl;
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + GrenzlandConfig.get().api() + "/push"))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + cfg.webToken.trim())
                .header("User-Agent", "Grenzland-Mod")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Only status 200 counts as success. Any other code becomes an exception carrying at most
        // the first 200 body characters, which the caller turns into the status text.
        if (response.statusCode() == 200) {
            lastSuccess = System.currentTimeMillis();
            result("OK", null);
            // die Website bittet um Nachlieferung aller Kacheln
            if (response.body().contains("\"resend_tiles\":true")) {
                server.execute(TerrainScanner::resendAll);
            }
        } else {
            String body = response.body();
            throw new IllegalStateException("HTTP " + response.statusCode() + " " + body.substring(0, Math.min(200, body.length())));
        }
    }

    /** Aus der Java-Fehlerkette einen Satz machen, den ein Admin versteht. */
    private static String describe(Exception e) {
        // Walks down the cause chain to the first throwable that has a message, stopping at the
        // last cause if none has one.
        Throwable cause = e;
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String name = cause.getClass().getSimpleName();
        // Compares simple class names, so these exception types need no import, and any class with
        // the same simple name matches too.
        if (name.equals("UnresolvedAddressException") || name.equals("UnknownHostException")) {
            return "Adresse nicht gefunden (Website noch nicht online oder webUrl falsch?)";
        }
        if (name.equals("ConnectException") || name.equals("HttpConnectTimeoutException")) {
            return "Website nicht erreichbar (" + (cause.getMessage() != null ? cause.getMessage() : name) + ")";
        }
        // For all other failures the raw message is used, or the class name when there is none.
        return cause.getMessage() != null ? cause.getMessage() : name;
    }

    /** Merkt das Ergebnis und loggt nur, wenn es sich geändert hat. */
    private static void result(String text, Exception e) {
        // lastResult always holds the newest text. The log gets it only when it differs from the
        // last logged text, so a failure repeating on every push is logged once until OK or
        // another message appears.
        lastResult = text;
        if (!text.equals(lastLogged)) {
            lastLogged = text;
            // Success is logged at info level; any result that came with an exception is logged as
            // a warning.
            if (e == null) {
                Grenzland.LOGGER.info("Website-Verbindung: {}", text);
            } else {
                Grenzland.LOGGER.warn("Website-Verbindung: {}", text);
            }
        }
    }

    /** Momentaufnahme des SMP-Zustands, aus dem die JSON gebaut wird. */
    private record Snapshot(
            Map<String, long[]> columns,
            Map<String, int[]> centers,
            Map<String, Map<String, BlockPos>> homes,
            Map<String, Map<String, long[]>> owners,
            Map<String, String> names,
            List<OnlinePlayer> online,
            JsonObject server,
            List<Parcel> parcels
    ) {
        /**
         * Runs on the server thread and copies everything the JSON needs, keyed by LiveConsent
         * public IDs and names rather than raw UUIDs, so toJson can run on the worker. names
         * collects every public ID used in homes, owners and the online list. A later put for the
         * same ID replaces the earlier one, so an online player's current name wins over the
         * stored one.
         */
        static Snapshot capture(MinecraftServer server, GrenzlandState state) {
            Map<String, long[]> columns = new HashMap<>();
            Map<String, int[]> centers = new HashMap<>();
            Map<String, Map<String, BlockPos>> homes = new HashMap<>();
            Map<String, Map<String, long[]>> owners = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            LiveConsent consent = LiveConsent.get(server);
            state.borders().forEach((dim, border) -> {
                // Column keys and the center are stored under the same dimension key, so toJson
                // finds a center for every dimension present in columns.
                columns.put(dim, border.toArray());
                centers.put(dim, new int[]{border.centerX(), border.centerZ()});
                Map<String, BlockPos> dimHomes = new HashMap<>();
                state.homesIn(dim).forEach((uuid, pos) -> {
                    dimHomes.put(consent.publicId(uuid), pos);
                    names.put(consent.publicId(uuid), consent.publicName(uuid, state.playerName(uuid)));
                });
                homes.put(dim, dimHomes);
                // Besitz je Spieler unter seiner öffentlichen ID
                Map<String, long[]> dimOwners = new HashMap<>();
                border.ownerColumns().forEach((uuid, keys) -> {
                    dimOwners.put(consent.publicId(uuid), keys);
                    names.put(consent.publicId(uuid), consent.publicName(uuid, state.playerName(uuid)));
                });
                owners.put(dim, dimOwners);
            });

            boolean positions = GrenzlandConfig.get().webShowPositions;
            List<OnlinePlayer> online = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                String uuid = player.getUUID().toString();
                String id = consent.publicId(uuid);
                String name = consent.publicName(uuid, player.getName().getString());
                names.put(id, name);
                // Without webShowPositions, x and z are null, and toJson then leaves them out of
                // that player's object.
                online.add(new OnlinePlayer(id, name, BorderManager.dimKey(player.level()),
                        positions ? Mth.floor(player.getX()) : null,
                        positions ? Mth.floor(player.getZ()) : null));
            }

            JsonObject info = new JsonObject();
            info.addProperty("name", server.getMotd());
            info.addProperty("version", FabricLoader.getInstance().getModContainer("minecraft")
                    .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse(""));
            info.addProperty("online", online.size());
            info.addProperty("max", server.getMaxPlayers());
            // Overworld clock time divided by 24000, the number of ticks in one Minecraft day,
            // gives the day count.
            info.addProperty("day", server.overworld().getOverworldClockTime() / 24000);
            // Streamer-Teams: Fläche in der Oberwelt je Team über die Besitzer, dazu die Mitgliederzahl
            SeState se = SeState.get(server);
            JsonArray streamers = new JsonArray();
            Map<String, Integer> area = new HashMap<>();
            Map<String, Integer> members = new HashMap<>();
            DimBorder overworld = state.getBorder("minecraft:overworld");
            if (overworld != null) {
                // A team's area is the total number of overworld column keys held by owners that
                // SeState maps to that team; owners without a team add nothing.
                overworld.ownerColumns().forEach((owner, keys) -> {
                    String team = se.teamOfOwner(owner);
                    if (team != null) {
                        area.merge(team, keys.length, Integer::sum);
                    }
                });
            }
            JsonObject teams = new JsonObject();
            // Each entry in se.teams() adds one member to its team and writes the member's public
            // ID into the teams object.
            se.teams().forEach((uuid, team) -> {
                members.merge(team, 1, Integer::sum);
                teams.addProperty(consent.publicId(uuid), team);
            });
            for (SeState.Streamer st : se.streamers()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", st.id());
                // A streamer's real name is published only when the streamer has a UUID and
                // LiveConsent returns that same name for it; otherwise a label derived from the
                // team color replaces it.
                boolean shown = st.uuid().isPresent()
                        && consent.publicName(st.uuid().get(), st.name()).equals(st.name());
                o.addProperty("name", shown ? st.name() : "Streamer " + TeamColors.label(st.color()));
                // %06x zero-pads the RGB value to six lowercase hex digits after the #.
                o.addProperty("color", String.format("#%06x", TeamColors.rgb(st.color())));
                o.addProperty("area", area.getOrDefault(st.id(), 0));
                o.addProperty("members", members.getOrDefault(st.id(), 0));
                o.addProperty("x", st.x());
                o.addProperty("z", st.z());
                streamers.add(o);
                // Streamer ohne UUID über ihren Besitzer-Schlüssel dem Team zuordnen
                if (st.uuid().isEmpty()) {
                    teams.addProperty(consent.publicId(st.ownerKey()), st.id());
                }
            }
            info.add("streamers", streamers);
            info.add("teams", teams);
            info.addProperty("nether_open", NetherGate.isOpen(server));
            // Both this value and each parcel's expiry are divided by 1000 before they are sent.
            info.addProperty("nether_open_at", se.netherOpenAt() / 1000);

            // offene Grundstücke; Markt-Angebote mit Ware, Menge und Verkäufer
            List<Parcel> parcels = new ArrayList<>();
            for (LandSale.Offer o : LandSale.get(server).openOffers()) {
                long[] cols = o.columns().stream().mapToLong(Long::longValue).toArray();
                if (!o.market()) {
                    // Plain land offers carry empty strings and zeros in the market fields; toJson
                    // writes only id, dim, size, rows and market for them.
                    parcels.add(new Parcel(o.id(), o.dim(), cols, false, "", "", 0, 0, "", 0));
                    continue;
                }
                // For market offers, the item ID is looked up in the registry to get its display
                // name and default max stack size.
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(o.item()));
                parcels.add(new Parcel(o.id(), o.dim(), cols, true, o.item(),
                        item.getDefaultInstance().getHoverName().getString(), o.count(),
                        item.getDefaultMaxStackSize(),
                        consent.publicName(o.seller(), state.playerName(o.seller())), o.expires()));
            }

            return new Snapshot(columns, centers, homes, owners, names, online, info, parcels);
        }

        /**
         * Builds the whole document: a format marker, server info, dims, names, online, parcels,
         * and terrain only when tiles were passed in. It reads only the record's fields plus the
         * scanner palette.
         */
        String toJson(Map<String, Long2ObjectOpenHashMap<byte[]>> tiles) {
            JsonObject root = new JsonObject();
            root.addProperty("v", 1);
            root.add("server", server);

            JsonObject dims = new JsonObject();
            columns.forEach((dim, cols) ->
                    dims.add(dim, dimension(cols, centers.get(dim), homes.getOrDefault(dim, Map.of()), owners.getOrDefault(dim, Map.of()))));
            root.add("dims", dims);

            JsonObject nameObj = new JsonObject();
            names.forEach(nameObj::addProperty);
            root.add("names", nameObj);

            JsonArray onlineArr = new JsonArray();
            for (OnlinePlayer p : online) {
                JsonObject o = new JsonObject();
                // The uuid field holds the public ID chosen by LiveConsent, not necessarily the
                // player's real UUID.
                o.addProperty("uuid", p.uuid);
                o.addProperty("name", p.name);
                o.addProperty("dim", p.dim);
                if (p.x != null) {
                    o.addProperty("x", p.x);
                    o.addProperty("z", p.z);
                }
                onlineArr.add(o);
            }
            root.add("online", onlineArr);

            JsonArray parcelArr = new JsonArray();
            for (Parcel p : parcels) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("dim", p.dim);
                o.addProperty("size", p.columns.length);
                // Parcel columns go through the same row compression as areas and owner shares.
                o.add("rows", rows(new LongArrayList(p.columns)));
                o.addProperty("market", p.market);
                if (p.market) {
                    o.addProperty("item", p.item);
                    o.addProperty("item_name", p.itemName);
                    o.addProperty("count", p.count);
                    o.addProperty("stack", p.stack);
                    o.addProperty("seller", p.seller);
                    o.addProperty("expires", p.expires / 1000);
                }
                parcelArr.add(o);
            }
            root.add("parcels", parcelArr);

            // Terrain: Palette einmal, Kacheln byte-für-byte wie im Scanner gepackt (base64)
            if (!tiles.isEmpty()) {
                root.add("palette", GSON.toJsonTree(TerrainScanner.palette()));
                JsonObject tileObj = new JsonObject();
                Base64.Encoder b64 = Base64.getEncoder();
                tiles.forEach((dim, chunks) -> {
                    JsonArray arr = new JsonArray();
                    chunks.forEach((key, colors) -> {
                        JsonArray t = new JsonArray();
                        // Each tile becomes [x, z, base64], with x and z taken from the map key by
                        // DimBorder.keyX and keyZ, and the bytes kept exactly as the scanner
                        // packed them.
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

        /**
         * Turns one dimension's column set into JSON. It indexes column owners, splits the columns
         * into 4-connected areas by breadth-first search, assigns homes to areas, and writes each
         * area with its rows and owner shares.
         */
        private static JsonObject dimension(long[] columns, int[] center, Map<String, BlockPos> homes, Map<String, long[]> owners) {
            // Besitzer-Index Spalte -> UUID (für die Flächen-Aufteilung)
            Long2ObjectOpenHashMap<String> ownerOf = new Long2ObjectOpenHashMap<>();
            // If two owners list the same column, the owner iterated last keeps it in the index.
            owners.forEach((uuid, keys) -> {
                for (long k : keys) {
                    ownerOf.put(k, uuid);
                }
            });
            // zusammenhängende Flächen (4er-Nachbarschaft)
            LongOpenHashSet all = new LongOpenHashSet(columns);
            Long2IntOpenHashMap areaOf = new Long2IntOpenHashMap();
            // -1 marks a column not yet assigned to any area, so get() doubles as the visited
            // test.
            areaOf.defaultReturnValue(-1);
            List<LongArrayList> areas = new ArrayList<>();
            // Areas are numbered in the order their first column appears in columns. For example,
            // columns (0,0), (1,0), (3,0) give area 0 with two columns and area 1 with one,
            // because (3,0) has no neighbor in the set.
            for (long start : columns) {
                if (areaOf.get(start) >= 0) {
                    continue;
                }
                int id = areas.size();
                LongArrayList members = new LongArrayList();
                LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
                queue.enqueue(start);
                // A column is marked when it is enqueued, not when it is dequeued, so no column
                // enters the queue twice.
                areaOf.put(start, id);
                while (!queue.isEmpty()) {
                    long k = queue.dequeueLong();
                    members.add(k);
                    int x = DimBorder.keyX(k);
                    int z = DimBorder.keyZ(k);
                    for (long n : new long[]{
                            DimBorder.key(x + 1, z), DimBorder.key(x - 1, z),
                            DimBorder.key(x, z + 1), DimBorder.key(x, z - 1)
                    }) {
                        // Neighbors outside the dimension's column set are ignored, so an area
                        // never extends beyond it.
                        if (all.contains(n) && areaOf.get(n) < 0) {
                            areaOf.put(n, id);
                            queue.enqueue(n);
                        }
                    }
                }
                areas.add(members);
            }
            // Homes je Fläche: welche Spieler dort wohnen
            Map<Integer, List<String>> playersOf = new HashMap<>();
            JsonArray homeArr = new JsonArray();
            homes.forEach((uuid, pos) -> {
                JsonObject h = new JsonObject();
                h.addProperty("uuid", uuid);
                h.addProperty("x", pos.getX());
                h.addProperty("z", pos.getZ());
                homeArr.add(h);
                // The home's block x and z are used directly as a column key. Homes that land on
                // no column are still listed but belong to no area.
                int id = areaOf.get(DimBorder.key(pos.getX(), pos.getZ()));
                if (id >= 0) {
                    playersOf.computeIfAbsent(id, key -> new ArrayList<>()).add(uuid);
                }
            });
            // Flächen mit Zeilen und Besitzer-Anteilen
            JsonArray areaArr = new JsonArray();
            for (int id = 0; id < areas.size(); id++) {
                LongArrayList members = areas.get(id);
                JsonObject area = new JsonObject();
                area.addProperty("size", members.size());
                // The players list holds the public IDs of players whose home lies in this area,
                // or is empty.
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

        /** Besitzer-Anteile einer Fläche, größter Anteil zuerst. */
        private static JsonArray owners(LongArrayList members, Long2ObjectOpenHashMap<String> ownerOf) {
            // Groups the area's columns by owner, with unowned columns collected under the empty
            // string.
            Map<String, LongArrayList> parts = new HashMap<>();
            for (int i = 0; i < members.size(); i++) {
                long k = members.getLong(i);
                parts.computeIfAbsent(ownerOf.getOrDefault(k, ""), u -> new LongArrayList()).add(k);
            }
            List<Map.Entry<String, LongArrayList>> sorted = new ArrayList<>(parts.entrySet());
            // The largest share comes first, and equal sizes are ordered by ID string. The
            // empty-string group therefore leads among ties: shares of 3 unowned and 3 owned
            // columns list the unowned share first.
            sorted.sort((a, b) -> {
                int bySize = Integer.compare(b.getValue().size(), a.getValue().size());
                return bySize != 0 ? bySize : a.getKey().compareTo(b.getKey());
            });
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

        /** Komprimiert eine Spaltenmenge als [z, x_start, x_ende, x_start, x_ende, ...]-Zeilen. */
        private static JsonArray rows(LongArrayList members) {
            long[] sorted = new long[members.size()];
            for (int i = 0; i < sorted.length; i++) {
                long k = members.getLong(i);
                // Each key becomes one sortable long, with z in the high 32 bits and x with its
                // sign bit flipped in the low 32 bits. Flipping the sign bit turns signed order
                // into unsigned order: x = -1 becomes 0x7FFFFFFF and x = 0 becomes 0x80000000.
                // After sorting, entries therefore run by z, then by ascending x.
                sorted[i] = ((long) DimBorder.keyZ(k) << 32) | (DimBorder.keyX(k) ^ 0x80000000L) & 0xFFFFFFFFL;
            }
            Arrays.sort(sorted);

            JsonArray rows = new JsonArray();
            JsonArray row = null;
            int rowZ = 0;
            int i = 0;
            while (i < sorted.length) {
                // The arithmetic shift recovers z; the int cast keeps the low half, and the same
                // XOR recovers x.
                int z = (int) (sorted[i] >> 32);
                int startX = (int) sorted[i] ^ 0x80000000;
                int endX = startX;
                i++;
                // The run keeps growing while the next entry is in the same row and exactly one x
                // further along.
                while (i < sorted.length && (int) (sorted[i] >> 32) == z && ((int) sorted[i] ^ 0x80000000) == endX + 1) {
                    endX++;
                    i++;
                }
                // A new row array starts whenever z changes, so each z appears once, followed by
                // its start/end pairs. For example, (z=5,x=1), (5,2), (5,4), (6,0) give
                // [5,1,2,4,4] and [6,0,0].
                if (row == null || rowZ != z) {
                    row = new JsonArray();
                    row.add(z);
                    rows.add(row);
                    rowZ = z;
                }
                row.add(startX);
                row.add(endX);
            }
            // An empty column set yields an empty array.
            return rows;
        }
    }

    /**
     * x and z are null when positions are not published; uuid holds the public ID, not the raw
     * UUID.
     */
    private record OnlinePlayer(String uuid, String name, String dim, Integer x, Integer z) {
    }

    /**
     * A flattened offer: non-market parcels leave item, itemName and seller empty and all numeric
     * market fields at zero.
     */
    private record Parcel(String id, String dim, long[] columns,
                          boolean market, String item, String itemName, int count, int stack,
                          String seller, long expires) {
    }
}
