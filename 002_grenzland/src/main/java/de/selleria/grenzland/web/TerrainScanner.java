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
 * Terrain tiles for the web map: 16×16 top-block colors per loaded chunk near
 * the border, as packed map-color ids shaded like map items.
 *
 * <p>Work is spread over ticks: the candidate chunks around the border are
 * rebuilt when the border version changes and walked with a cursor; each chunk
 * is rescanned at most every {@link #RESCAN_MS}, and only changed tiles are queued.
 */
public final class TerrainScanner {

    /**
     * Renders per tick() call, shared by all dimensions. Only chunks actually rendered use up
     * budget.
     */
    private static final int CHUNKS_PER_SECOND = 24;
    /**
     * 5 min = 300,000 ms.
     */
    private static final long RESCAN_MS = 5 * 60 * 1000L;
    /**
     * In chunks: each border column adds a 7×7 block of chunks, deduplicated.
     */
    private static final int MARGIN = 3;

    /** Highest Y from which the top-block search starts in ceiling dimensions. */
    private static final int CEILING_SCAN_FROM = 100;

    private static final class Dim {
        int borderVersion = -1;
        long[] candidates = new long[0];
        int cursor;
        /**
         * A missing entry reads as 0, so a chunk that was never scanned is due at once.
         */
        final Long2LongOpenHashMap scannedAt = new Long2LongOpenHashMap();
        /**
         * sent holds the colors last handed out by drain(); pending holds changed tiles waiting
         * for it.
         */
        final Long2ObjectOpenHashMap<byte[]> sent = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<byte[]> pending = new Long2ObjectOpenHashMap<>();
    }

    private static final Map<String, Dim> DIMS = new HashMap<>();

    private TerrainScanner() {}

    public static void clear() { DIMS.clear(); }

    public static void tick(MinecraftServer server) {
        if (!GrenzlandConfig.get().webTerrain) return;
        int budget = CHUNKS_PER_SECOND;
        long now = System.currentTimeMillis();
        for (ServerLevel level : server.getAllLevels()) {
            DimBorder border = BorderManager.get(level);
            // Once the budget is spent, the remaining levels wait for a later tick, in
            // getAllLevels order.
            if (border == null || budget <= 0) continue;
            Dim dim = DIMS.computeIfAbsent(BorderManager.dimKey(level), k -> new Dim());
            // Only the candidate list and cursor are reset; scannedAt and sent survive, so
            // unchanged chunks are not queued again.
            if (dim.borderVersion != border.version()) {
                dim.candidates = candidates(border);
                dim.borderVersion = border.version();
                dim.cursor = 0;
            }
            int looked = 0;
            // Visits each candidate at most once per call and at most 4096 in total, even when
            // most are skipped as fresh or unloaded.
            while (budget > 0 && looked < dim.candidates.length && looked < 4096) {
                if (dim.cursor >= dim.candidates.length) dim.cursor = 0; // wrap → rescans by age
                long key = dim.candidates[dim.cursor++];
                looked++;
                if (now - dim.scannedAt.getOrDefault(key, 0L) < RESCAN_MS) continue;
                // getChunkNow never loads a chunk. Unloaded chunks stay unscanned and are tried
                // again on a later pass.
                LevelChunk chunk = level.getChunkSource()
                        .getChunkNow(DimBorder.keyX(key), DimBorder.keyZ(key));
                if (chunk == null) continue;
                dim.scannedAt.put(key, now);
                budget--;
                byte[] colors = render(level, chunk);
                // A chunk never sent compares against null and is always queued. A newer render
                // replaces an older pending one.
                if (!Arrays.equals(colors, dim.sent.get(key))) dim.pending.put(key, colors);
            }
        }
    }

    /** Chunks within {@link #MARGIN} chunks of any border column. */
    private static long[] candidates(DimBorder border) {
        LongOpenHashSet chunks = new LongOpenHashSet();
        for (long column : border.toArray()) {
            // Arithmetic shift floors negatives: block -1 is in chunk -1, block -17 is in chunk
            // -2.
            int cx = DimBorder.keyX(column) >> 4, cz = DimBorder.keyZ(column) >> 4;
            for (int dx = -MARGIN; dx <= MARGIN; dx++)
                for (int dz = -MARGIN; dz <= MARGIN; dz++)
                    chunks.add(DimBorder.key(cx + dx, cz + dz));
        }
        return chunks.toLongArray();
    }

    /** Renders a chunk as 256 packed map-color ids (color plus brightness). */
    static byte[] render(ServerLevel level, LevelChunk chunk) {
        // Row-major by z: index = z * 16 + x.
        byte[] out = new byte[256];
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        boolean ceiling = level.dimensionType().hasCeiling();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int[] previousRow = new int[16];
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                // In ceiling dimensions the heightmap hits the roof: start at most at
                // CEILING_SCAN_FROM, skip down through solid blocks, then through air.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // If the column is solid all the way down, y ends below minY and the color stays
                // NONE.
                if (ceiling) {
                    y = Math.min(y, CEILING_SCAN_FROM);
                    while (y >= minY && !chunk.getBlockState(pos.set(baseX + x, y, baseZ + z)).isAir()) y--;
                    while (y >= minY && chunk.getBlockState(pos.set(baseX + x, y, baseZ + z)).isAir()) y--;
                }
                MapColor color = MapColor.NONE;
                for (; y >= minY; y--) {
                    pos.set(baseX + x, y, baseZ + z);
                    color = chunk.getBlockState(pos).getMapColor(level, pos);
                    if (color != MapColor.NONE) break;
                }
                MapColor.Brightness brightness;
                if (color == MapColor.WATER) {
                    // Depth shade plus a checkerboard ripple so open water is never flat.
                    int depth = 0;
                    for (int wy = y - 1; wy >= minY && depth < 12; wy--, depth++) {
                        pos.set(baseX + x, wy, baseZ + z);
                        if (chunk.getBlockState(pos).getMapColor(level, pos) != MapColor.WATER) break;
                    }
                    // Counts water blocks below the surface, up to 12; odd (x + z) adds 0.2. Depth
                    // 0 on even gives 0.0 (HIGH), depth 3 on odd gives 0.5 (NORMAL), depth 8 on
                    // odd gives 1.0 (LOW).
                    double shade = depth * 0.1 + ((x + z) & 1) * 0.2;
                    brightness = shade < 0.5 ? MapColor.Brightness.HIGH
                            : shade > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                } else {
                    // Shading follows map items: higher than the block to the north is HIGH, lower
                    // is LOW. Row 0 has no northern neighbour and is always NORMAL.
                    int north = z == 0 ? y : previousRow[x];
                    brightness = y > north ? MapColor.Brightness.HIGH
                            : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                // Water surfaces are recorded too, so land in the next row is shaded against them.
                previousRow[x] = y;
                out[z * 16 + x] = color.getPackedId(brightness);
            }
        return out;
    }

    /** RGB for every packed map-color id; ids that fail to resolve become 0. */
    static int[] palette() {
        int[] palette = new int[256];
        for (int i = 0; i < 256; i++) {
            // & 0xFFFFFF drops the alpha byte. Ids that throw map to black.
            try { palette[i] = MapColor.getColorFromPackedId(i) & 0xFFFFFF; }
            catch (RuntimeException e) { palette[i] = 0; }
        }
        return palette;
    }

    static boolean hasPending() {
        return DIMS.values().stream().anyMatch(d -> !d.pending.isEmpty());
    }

    /** Take at most {@code limit} pending tiles for one batch and record them as sent. */
    static Map<String, Long2ObjectOpenHashMap<byte[]>> drain(int limit) {
        Map<String, Long2ObjectOpenHashMap<byte[]>> out = new HashMap<>();
        for (var entry : DIMS.entrySet()) {
            Dim dim = entry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<byte[]>> it = dim.pending.long2ObjectEntrySet().fastIterator();
            while (limit > 0 && it.hasNext()) {
                Long2ObjectMap.Entry<byte[]> e = it.next();
                out.computeIfAbsent(entry.getKey(), k -> new Long2ObjectOpenHashMap<>())
                        .put(e.getLongKey(), e.getValue());
                dim.sent.put(e.getLongKey(), e.getValue());
                it.remove();
                limit--;
            }
        }
        return out;
    }

    static void requeue(Map<String, Long2ObjectOpenHashMap<byte[]>> tiles) {
        tiles.forEach((dimKey, chunks) -> {
            Dim dim = DIMS.computeIfAbsent(dimKey, k -> new Dim());
            chunks.forEach((key, colors) -> {
                dim.sent.remove(key); // wasn't delivered
                // putIfAbsent keeps a newer render queued after the batch was taken.
                dim.pending.putIfAbsent(key, colors);
            });
        });
    }

    /** Queue every tile sent so far again. */
    static void resendAll() {
        DIMS.values().forEach(dim -> {
            // Clearing sent makes the next rescan of every chunk queue its tile, changed or not.
            dim.sent.forEach((key, colors) -> dim.pending.putIfAbsent(key, colors));
            dim.sent.clear();
        });
    }
}
