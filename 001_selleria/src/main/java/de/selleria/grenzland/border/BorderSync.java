/*
 * Keeps client copies of dimension borders and start areas in step with server state, all held in
 * static maps shared across the server. Each tick rebuilds start areas when either version counter
 * moves, then broadcasts each non-open border whose object or version differs from the last
 * snapshot, recording which players received which dimension. Open dimensions then get a synthetic
 * all-set field around each player who already holds that dimension, re-sent only after a move or
 * dimension change. The clear method wipes every record so the next tick starts from nothing.
 */
package de.selleria.grenzland.border;

import de.selleria.borderlandse.SeState;
import de.selleria.borderlandse.TeamColors;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.network.BorderSyncPayload;
import de.selleria.grenzland.network.StartAreasPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side border sync ([[BorderSyncPayload]]). The border of a dimension
 * that is not open is sent to every receiving client whenever it changes.
 * Open dimensions are not sent that way; instead, a player who already
 * received a dimension gets a full field around their chunk while standing
 * in it, re-sent only after moving far enough or changing dimension.
 * Clients that cannot receive the payload are sent nothing.
 */
public final class BorderSync {
    /**
     * Stores both the border reference and its version, so either replacing the border object or
     * changing it in place triggers a rebroadcast.
     */
    private record Sent(DimBorder border, int version) {}
    private static final Map<String, Sent> SENT = new HashMap<>();
    /** [[StartAreasPayload]] freshness: homes version, team state version. */
    private static int sentHomes = -1, sentTeams = -1;
    /** Dimensions whose border each player has received. */
    private static final Map<UUID, Set<String>> RECEIVED = new HashMap<>();
    /** The chunk (x, z, dim hash) an open field was last streamed for. */
    private static final Map<UUID, long[]> OPEN_FIELD = new HashMap<>();
    /** Radius in chunks of the open-field window around a player. */
    private static final int FIELD_RADIUS = 24;
    /**
     * Equals 8 chunks: moving 8 or more chunks on either axis from the last centre sends a new
     * window, so at least 16 chunks of the old window still surround the player.
     */
    private static final int FIELD_MOVE = FIELD_RADIUS / 3;

    private BorderSync() {}

    /**
     * With SENT empty, the next tick rebroadcasts every non-open border, and start areas too
     * unless both versions are -1.
     */
    public static void clear() {
        SENT.clear();
        sentHomes = -1;
        sentTeams = -1;
        RECEIVED.clear();
        OPEN_FIELD.clear();
    }

    /** Is client border drawing enabled and can this player receive it? */
    public static boolean clientDraws(ServerPlayer player) {
        // Needs both the config flag and the channel; onJoin and tick check only the channel, so
        // borders still go out when clientBorder is off, with the flag carried in the payload.
        return GrenzlandConfig.get().clientBorder
                && ServerPlayNetworking.canSend(player, BorderSyncPayload.TYPE);
    }

    public static void onJoin(ServerPlayer player) {
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        // Dropping this player's records first means RECEIVED lists only what is sent below, and
        // openFields draws a fresh window, since no centre is stored.
        RECEIVED.remove(player.getUUID());
        OPEN_FIELD.remove(player.getUUID());
        boolean borders = ServerPlayNetworking.canSend(player, BorderSyncPayload.TYPE);
        state.borders().forEach((dim, border) -> {
            if (borders && !state.isOpen(dim)) {
                ServerPlayNetworking.send(player, payload(dim, border));
                // Only non-open dimensions are recorded here, and openFields streams only to
                // dimensions listed in this set.
                RECEIVED.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(dim);
            }
        });
        // Start areas go to clients that can receive them.
        if (ServerPlayNetworking.canSend(player, StartAreasPayload.TYPE)) {
            startAreas(player.level().getServer(), state).forEach(p -> ServerPlayNetworking.send(player, p));
        }
    }

    public static void tick(MinecraftServer server) {
        GrenzlandState state = GrenzlandState.get(server);

        // Start areas are re-sent only when the homes or the team state change.
        int teams = SeState.get(server).version();
        // The payload list is built once and the same objects go to every capable player.
        if (state.homesVersion() != sentHomes || teams != sentTeams) {
            sentHomes = state.homesVersion();
            sentTeams = teams;
            List<StartAreasPayload> payloads = startAreas(server, state);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ServerPlayNetworking.canSend(player, StartAreasPayload.TYPE)) {
                    payloads.forEach(p -> ServerPlayNetworking.send(player, p));
                }
            }
        }

        state.borders().forEach((dim, border) -> {
            if (state.isOpen(dim)) return; // open dimensions are streamed by openFields

            Sent last = SENT.get(dim);
            // Reference comparison plus version: an equal but new border object still counts as a
            // change.
            if (last != null && last.border() == border && last.version() == border.version()) return;
            // Recorded before sending, so the change counts as broadcast even if no online player
            // can receive it.
            SENT.put(dim, new Sent(border, border.version()));

            BorderSyncPayload payload = payload(dim, border);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ServerPlayNetworking.canSend(player, BorderSyncPayload.TYPE)) {
                    ServerPlayNetworking.send(player, payload);
                    RECEIVED.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(dim);
                }
            }
        });

        // Runs last, so it sees RECEIVED as updated by this tick's broadcasts.
        openFields(server, state);
    }

    /**
     * Streams open dimensions around roaming players. A new field is sent
     * only once the player has moved the window away from where it was drawn.
     */
    private static void openFields(MinecraftServer server, GrenzlandState state) {
        // Keeps both maps limited to players who are still online.
        RECEIVED.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        OPEN_FIELD.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String dim = BorderManager.dimKey(player.level());
            Set<String> got = RECEIVED.get(player.getUUID());
            if (got == null || !got.contains(dim) || !state.isOpen(dim)) continue;
            // Arithmetic shift floor-divides by 16: block -1 gives chunk -1, and block 17 gives
            // chunk 1.
            int cx = player.getBlockX() >> 4;
            int cz = player.getBlockZ() >> 4;
            // The centre holds chunk x, chunk z and the dimension key's hashCode, so two keys with
            // the same hash code count as one dimension.
            long[] center = OPEN_FIELD.get(player.getUUID());
            // A new field on dimension change as well as on movement:
            // the old field was bound to the old dimension
            if (center != null && center[2] == dim.hashCode()
                    && Math.abs(center[0] - cx) < FIELD_MOVE && Math.abs(center[1] - cz) < FIELD_MOVE) continue;
            OPEN_FIELD.put(player.getUUID(), new long[] {cx, cz, dim.hashCode()});
            ServerPlayNetworking.send(player, new BorderSyncPayload(dim,
                    fullField(cx, cz, FIELD_RADIUS),
                    GrenzlandConfig.get().clientBorder));
        }
    }

    /** Every chunk within radius of (cx, cz): its key followed by four all-set words. */
    static long[] fullField(int cx, int cz, int radius) {
        // With radius 24, side is 49 and the field covers 2401 chunks; at 5 longs each, that is
        // 12005 longs.
        int side = radius * 2 + 1;
        long[] packed = new long[side * side * 5];
        int i = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                packed[i++] = DimBorder.key(cx + dx, cz + dz);
                // -1L has all 64 bits set.
                for (int w = 0; w < 4; w++) packed[i++] = -1L;
            }
        }
        return packed;
    }

    /** Start areas per bordered dimension: each home's owner name, position and color. */
    private static List<StartAreasPayload> startAreas(MinecraftServer server, GrenzlandState state) {
        // A negative configured radius is sent as 0.
        int radius = Math.max(0, GrenzlandConfig.get().startRadius);
        List<StartAreasPayload> result = new ArrayList<>();
        for (String dim : state.borders().keySet()) {
            List<StartAreasPayload.Home> homes = new ArrayList<>();
            for (var e : state.homesIn(dim).entrySet()) {
                // Without a server, and for the color NEUTRAL, the default gold is used.
                int color = server == null ? 0xFFD21F
                        : TeamColors.ofOwner(server, e.getKey());
                if (color == TeamColors.NEUTRAL) color = 0xFFD21F;
                // Only block X and Z of each home are sent; the height is dropped.
                homes.add(new StartAreasPayload.Home(state.playerName(e.getKey()),
                        e.getValue().getX(), e.getValue().getZ(), color));
            }
            // Stable order by name, capped at 1024 homes.
            homes.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
            // Sorting comes before the cap, so the first 1024 names in case-insensitive order are
            // kept; subList returns a view of the sorted list.
            if (homes.size() > 1024) homes = homes.subList(0, 1024);
            result.add(new StartAreasPayload(dim, radius, homes));
        }
        return result;
    }

    private static BorderSyncPayload payload(String dim, DimBorder border) {
        // Sends the same current clientBorder flag that openFields attaches to its synthetic
        // fields.
        return new BorderSyncPayload(dim, BorderSyncPayload.pack(border.toArray()),
                GrenzlandConfig.get().clientBorder);
    }

}
