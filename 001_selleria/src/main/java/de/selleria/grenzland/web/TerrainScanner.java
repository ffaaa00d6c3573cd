/*
 * Per dimension, keeps a cursor over the chunks around the border. Each tick renders at most 24
 * loaded chunks across all dimensions, skipping any rendered less than RESCAN_MS ago. A tile is
 * queued in pending only when it differs from the one recorded as sent. drain moves tiles from
 * pending to sent, and requeue and resendAll move them back. The candidate list is rebuilt
 * whenever the border's version changes.
 */
package de.selleria.grenzland.web;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Renders a top down map colour tile per chunk near each dimension's border, at most once per
 * five minutes a chunk, and queues the tiles that changed. Only chunks already in memory are read,
 * nothing is loaded for it.
 */
public final class TerrainScanner {
    private static final int CHUNKS_PER_SECOND = 24;
    private static final long RESCAN_MS = 5 * 60 * 1000L;
    /** Chunks scanned beyond the border on each side. */
    private static final int MARGIN = 3;
    /** In a dimension with a ceiling, the height from which the scan looks down for a floor. */
    private static final int CEILING_SCAN_FROM = 100;

    /**
     * One entry per dimension key, created by tick or requeue and emptied by clear.
     */
    private static final Map<String, Dim> DIMS = new HashMap<>();

    private TerrainScanner() {}

    private static final class Dim {
        /**
         * -1 makes the first tick build the candidate list, as long as the border reports another
         * version.
         */
        int borderVersion = -1;
        long[] candidates = new long[0];
        /**
         * Where the next tick resumes in candidates; it wraps to 0 at the end.
         */
        int cursor;
        /**
         * Last render time per chunk key, in milliseconds. A missing key reads as 0, so that chunk
         * counts as due.
         */
        final Long2LongOpenHashMap scannedAt = new Long2LongOpenHashMap();
        /** Tiles already handed out for sending, so unchanged chunks are not queued again. */
        final Long2ObjectOpenHashMap<byte[]> sent = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<byte[]> pending = new Long2ObjectOpenHashMap<>();
    }

    /** Forgets all scan state. */
    public static void clear() {
        DIMS.clear();
    }

    public static void tick(MinecraftServer server) {
        if (!GrenzlandConfig.get().webTerrain) {
            return;
        }
        // The budget is shared by all levels in iteration order; once it runs out, the remaining
        // levels are skipped for this call.
        int budget = CHUNKS_PER_SECOND;
        long now = System.currentTimeMillis();
        for (ServerLevel level : server.getAllLevels()) {
            DimBorder border = BorderManager.get(level);
            if (border == null || budget <= 0) {
                continue;
            }
            Dim dim = DIMS.computeIfAbsent(BorderManager.dimKey(level), k -> new Dim());
            // A changed border rebuilds the list and restarts the cursor, while scan times and
            // sent tiles are kept.
            if (dim.borderVersion != border.version()) {
                dim.candidates = candidates(border);
                dim.borderVersion = border.version();
                dim.cursor = 0;
            }
            int looked = 0;
            // looked caps the work at one pass over the list and at 4096 entries per level, so a
            // list of recent or unloaded chunks cannot stall the tick. The cursor remembers where
            // to go on.
            while (budget > 0 && looked < dim.candidates.length && looked < 4096) {
                if (dim.cursor >= dim.candidates.length) {
                    dim.cursor = 0;
                }
                long key = dim.candidates[dim.cursor++];
                looked++;
                // E.g. a chunk rendered 4 minutes ago is skipped, while one rendered 6 minutes ago
                // is rendered again.
                if (now - dim.scannedAt.getOrDefault(key, 0L) < RESCAN_MS) {
                    continue;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(DimBorder.keyX(key), DimBorder.keyZ(key));
                if (chunk == null) {
                    continue; // Not loaded, tried again on a later pass.
                }
                // Only chunks that were actually read use up the budget.
                dim.scannedAt.put(key, now);
                budget--;
                byte[] colors = render(level, chunk);
                // Queue only tiles that differ from what was sent.
                if (!Arrays.equals(colors, dim.sent.get(key))) {
                    dim.pending.put(key, colors); // The latest look wins.
                }
            }
        }
    }

    /** The chunks under the border, widened by MARGIN chunks on every side, each appearing once. */
    private static long[] candidates(DimBorder border) {
        LongOpenHashSet inner = new LongOpenHashSet();
        for (long column : border.toArray()) {
            // An arithmetic shift turns block coordinates into chunk coordinates and floors
            // negatives: block -1 lies in chunk -1, block 16 in chunk 1.
            inner.add(DimBorder.key(DimBorder.keyX(column) >> 4, DimBorder.keyZ(column) >> 4));
        }
        // Each inner chunk adds a 7 by 7 square, and the set drops the overlaps between
        // neighbours.
        LongOpenHashSet chunks = new LongOpenHashSet(inner.size() * 4);
        for (long chunk : inner) {
            int cx = DimBorder.keyX(chunk);
            int cz = DimBorder.keyZ(chunk);
            for (int dx = -MARGIN; dx <= MARGIN; dx++) {
                for (int dz = -MARGIN; dz <= MARGIN; dz++) {
                    chunks.add(DimBorder.key(cx + dx, cz + dz));
                }
            }
        }
        return chunks.toLongArray();
    }

    /** The map colour of each column's top block, brighter when higher than its northern neighbour and darker when lower. */
    static byte[] render(ServerLevel level, LevelChunk chunk) {
        // One byte per column, at index z * 16 + x.
        byte[] out = new byte[256];
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        boolean ceiling = level.dimensionType().hasCeiling();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] previousRow = new int[16]; // The first row has no northern neighbour here, it compares to itself.
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Heightmap x and z are local to the chunk, while the block lookups below take
                // world positions built from baseX and baseZ.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                if (ceiling) {
                    // Below a ceiling: go down through the solid blocks, then through the air
                    // beneath, to the first floor.
                    y = Math.min(y, CEILING_SCAN_FROM);
                    // E.g. under a roof reaching above 100, the scan starts at 100 inside the
                    // roof. It steps down through the roof and the air below it, and stops on the
                    // first block under that air.
                    while (y >= minY && !chunk.getBlockState(pos.set(baseX + x, y, baseZ + z)).isAir()) {
                        y--;
                    }
                    while (y >= minY && chunk.getBlockState(pos.set(baseX + x, y, baseZ + z)).isAir()) {
                        y--;
                    }
                }
                MapColor color = MapColor.NONE;
                // Steps down past blocks without a map colour. If none has one, color stays NONE
                // and y ends at minY - 1.
                for (; y >= minY; y--) {
                    pos.set(baseX + x, y, baseZ + z);
                    color = chunk.getBlockState(pos).getMapColor(level, pos);
                    if (color != MapColor.NONE) {
                        break;
                    }
                }
                MapColor.Brightness brightness;
                if (color == MapColor.WATER) {
                    // Water darker the deeper, with a checkerboard dither.
                    int depth = 0;
                    // Counts the water blocks under the top one, at most 12.
                    int wy = y - 1;
                    while (wy >= minY && depth < 12) {
                        pos.set(baseX + x, wy, baseZ + z);
                        if (chunk.getBlockState(pos).getMapColor(level, pos) != MapColor.WATER) {
                            break;
                        }
                        depth++;
                        wy--;
                    }
                    // E.g. depth 0 on an even square gives 0.0, which is HIGH; depth 6 on an even
                    // square gives about 0.6, which is NORMAL; depth 10 on an odd square gives
                    // 1.2, which is LOW.
                    double shade = depth * 0.10 + ((x + z) & 1) * 0.2;
                    brightness = shade < 0.5 ? MapColor.Brightness.HIGH
                            : shade > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                } else {
                    // E.g. a column at y 70 whose northern neighbour is at 68 gets HIGH, and one
                    // at 66 gets LOW.
                    int north = z == 0 ? y : previousRow[x];
                    brightness = y > north ? MapColor.Brightness.HIGH
                            : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                // Also stored for water columns, so the next row compares against the water
                // surface.
                previousRow[x] = y;
                // getPackedId combines colour and brightness into the byte that palette indexes.
                out[z * 16 + x] = color.getPackedId(brightness);
            }
        }
        return out;
    }

    /** The RGB colour of every packed map colour id. */
    static int[] palette() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            try {
                // The mask keeps the low 24 bits and drops the top byte.
                palette[i] = MapColor.getColorFromPackedId(i) & 0xFFFFFF;
            } catch (RuntimeException ignored) {
                palette[i] = 0; // Ids without a colour map to black.
            }
        }
        return palette;
    }

    static boolean hasPending() {
        return DIMS.values().stream().anyMatch(d -> !d.pending.isEmpty());
    }

    /** Takes up to limit pending tiles in total, per dimension key, and records them as sent. */
    static Map<String, Long2ObjectOpenHashMap<byte[]>> drain(int limit) {
        Map<String, Long2ObjectOpenHashMap<byte[]>> out = new HashMap<>();
        for (var entry : DIMS.entrySet()) {
            Dim dim = entry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<byte[]>> it = dim.pending.long2ObjectEntrySet().fastIterator();
            // limit counts down across all dimensions, so which dimension's tiles go first follows
            // HashMap order.
            while (limit > 0 && it.hasNext()) {
                var e = it.next();
                out.computeIfAbsent(entry.getKey(), k -> new Long2ObjectOpenHashMap<>())
                        .put(e.getLongKey(), e.getValue());
                // Once a tile is recorded as sent, tick stops queuing that chunk until its colours
                // change.
                dim.sent.put(e.getLongKey(), e.getValue());
                it.remove();
                limit--;
            }
        }
        return out;
    }

    /** Puts tiles that may not have arrived back in the queue. */
    static void requeue(Map<String, Long2ObjectOpenHashMap<byte[]>> tiles) {
        tiles.forEach((dimKey, chunks) -> {
            // computeIfAbsent also covers a dimension cleared since the drain.
            Dim dim = DIMS.computeIfAbsent(dimKey, k -> new Dim());
            chunks.forEach((key, colors) -> {
                dim.sent.remove(key); // It is not certain whether it landed.
                dim.pending.putIfAbsent(key, colors); // A newer look, if one came meanwhile, wins.
            });
        });
    }

    /** Queues every tile sent so far again. */
    static void resendAll() {
        DIMS.values().forEach(dim -> {
            // putIfAbsent keeps a newer pending tile over the sent copy. Emptying sent makes every
            // later render of these chunks count as changed.
            dim.sent.forEach((key, colors) -> dim.pending.putIfAbsent(key, colors));
            dim.sent.clear();
        });
    }
}
