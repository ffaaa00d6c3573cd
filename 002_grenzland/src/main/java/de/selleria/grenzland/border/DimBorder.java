/*
 * Keeps one set of integer grid columns, each packed into a long, plus a running bounding box and
 * a change counter, and encodes it together with a center point and per-owner column lists. No
 * method here removes a column, and each new column bumps version, which makes componentId drop
 * and rebuild its cached components. Owner ids are interned into ownerIds and ownerIndex, and
 * ownerOf maps each attributed column to its interned index. setOwner ignores keys that are not
 * yet columns. assignUnowned fills unattributed columns by breadth-first growth from home columns.
 */
package de.selleria.grenzland.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

/** One world's expandable border: the set of grid columns that have been generated so far. */
public final class DimBorder {

    /**
     * Columns are written as a flat long stream and owners as id to long stream; decoding replays
     * add and setOwner through the private constructor, so bounds and version are rebuilt rather
     * than stored. A missing owners field decodes as an empty map.
     */
    public static final Codec<DimBorder> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("center_x").forGetter(b -> b.centerX),
            Codec.INT.fieldOf("center_z").forGetter(b -> b.centerZ),
            Codec.LONG_STREAM.fieldOf("columns").forGetter(b -> Arrays.stream(b.columns.toLongArray())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG_STREAM)
                    .optionalFieldOf("owners", Map.of())
                    .forGetter(DimBorder::ownerStreams)
    ).apply(instance, (cx, cz, stream, owners) -> new DimBorder(cx, cz, stream, owners)));

    private final int centerX;
    private final int centerZ;
    private final LongOpenHashSet columns = new LongOpenHashSet();
    /**
     * The bounds start inverted so the first add sets all four to that column; while the set is
     * empty, insideBounds is false for every point because minX is greater than maxX.
     */
    private int minX = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxZ = Integer.MIN_VALUE;
    /**
     * Counts newly added columns only and is not persisted, so after decoding it equals the column
     * count.
     */
    private int version;

    // Cached connected components. Rebuilt lazily when the column set has changed.
    private final Long2IntOpenHashMap componentOf = new Long2IntOpenHashMap();
    private final IntArrayList componentSizes = new IntArrayList();
    /**
     * Holds the version the component cache was built for; -1 never matches, so the first
     * componentId call always resets the cache.
     */
    private int componentVersion = -1;

    // Owner attribution: which owner (by id) each column belongs to. Ids are interned to small ints.
    private final Long2IntOpenHashMap ownerOf = new Long2IntOpenHashMap();
    private final List<String> ownerIds = new ArrayList<>();
    private final Object2IntOpenHashMap<String> ownerIndex = new Object2IntOpenHashMap<>();

    public DimBorder(int centerX, int centerZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        // -1 is the "no owner" sentinel read by owner, assignUnowned and setOwner's interning.
        ownerOf.defaultReturnValue(-1);
        ownerIndex.defaultReturnValue(-1);
    }

    private DimBorder(int centerX, int centerZ, LongStream columns, Map<String, LongStream> owners) {
        this(centerX, centerZ);
        // Columns must be replayed before owners, because setOwner drops keys that are not already
        // columns.
        columns.forEach(k -> add(keyX(k), keyZ(k)));
        owners.forEach((id, keys) -> keys.forEach(k -> setOwner(k, id)));
    }

    public static long key(int x, int z) {
        // x fills the upper 32 bits and z the lower 32, masked so a negative z does not
        // sign-extend over x; key(1, -1) is 0x00000001FFFFFFFF, and keyX gives 1 back while keyZ
        // gives -1.
        return (((long) x) << 32) | (z & 0xFFFFFFFFL);
    }

    public static int keyX(long key) {
        // The arithmetic shift keeps the sign of x, so negative coordinates round-trip.
        return (int) (key >> 32);
    }

    public static int keyZ(long key) {
        return (int) key;
    }

    public boolean contains(int x, int z) {
        return columns.contains(key(x, z));
    }

    public boolean contains(long key) {
        return columns.contains(key);
    }

    public boolean add(int x, int z) {
        // A duplicate returns false and leaves version and bounds untouched.
        if (!columns.add(key(x, z))) {
            return false;
        }
        version++;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
        return true;
    }

    /** Adds a column and attributes it to the given owner. */
    public boolean add(int x, int z, String anchorId) {
        // The owner is set only when the column is new; an existing column keeps its current
        // owner, so reassigning needs setOwner.
        if (!add(x, z)) {
            return false;
        }
        setOwner(key(x, z), anchorId);
        return true;
    }

    public void setOwner(long key, String anchorId) {
        // Null or empty ids and keys outside the column set are ignored silently.
        if (anchorId == null || anchorId.isEmpty() || !columns.contains(key)) {
            return;
        }
        // The first sight of an id takes the next index; setOwner(k1, "a") then setOwner(k2, "b")
        // gives a=0 and b=1, and indexes are never reclaimed.
        int id = ownerIndex.getInt(anchorId);
        if (id < 0) {
            id = ownerIds.size();
            ownerIds.add(anchorId);
            ownerIndex.put(anchorId, id);
        }
        // Overwrites any earlier owner of this column.
        ownerOf.put(key, id);
    }

    /** The owner of this column, or null if not yet attributed. */
    public String owner(long key) {
        int id = ownerOf.get(key);
        return id < 0 ? null : ownerIds.get(id);
    }

    /** All attributed columns grouped per owner id. */
    public Map<String, long[]> ownerColumns() {
        List<LongArrayList> groups = new ArrayList<>();
        for (int i = 0; i < ownerIds.size(); i++) {
            groups.add(new LongArrayList());
        }
        // Groups are indexed by interned id; an id whose columns were all reassigned ends with an
        // empty group and is left out of the result.
        ownerOf.long2IntEntrySet().forEach(e -> groups.get(e.getIntValue()).add(e.getLongKey()));
        Map<String, long[]> result = new HashMap<>();
        for (int i = 0; i < ownerIds.size(); i++) {
            if (!groups.get(i).isEmpty()) {
                result.put(ownerIds.get(i), groups.get(i).toLongArray());
            }
        }
        return result;
    }

    /**
     * Adapts ownerColumns to the stream form the codec writes.
     */
    private Map<String, LongStream> ownerStreams() {
        Map<String, LongStream> result = new HashMap<>();
        ownerColumns().forEach((id, keys) -> result.put(id, Arrays.stream(keys)));
        return result;
    }

    /**
     * Flood-fills the columns no owner has yet, each attributed to the nearest home column
     * using multi-source BFS (territory = roughly a Voronoi cell).
     * Returns how many columns were attributed.
     */
    public int assignUnowned(Map<String, Long> anchorHomes) {
        // ownerOf only ever holds keys that are columns, so equal sizes mean every column already
        // has an owner.
        if (ownerOf.size() >= columns.size()) {
            return 0;
        }
        Long2IntOpenHashMap reached = new Long2IntOpenHashMap(); // key -> anchor slot that owns it
        reached.defaultReturnValue(-1);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        List<String> slotToId = new ArrayList<>();
        // Seeds are enqueued in id order, so when two homes are the same number of steps from a
        // column the earlier id claims it; homes that are not columns, or that share a column with
        // an earlier id, are skipped.
        anchorHomes.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
            long column = e.getValue();
            if (columns.contains(column) && reached.get(column) < 0) {
                reached.put(column, slotToId.size());
                slotToId.add(e.getKey());
                queue.enqueue(column);
            }
        });
        int assigned = 0;
        while (!queue.isEmpty()) {
            long k = queue.dequeueLong();
            int slot = reached.get(k);
            // Columns that already have an owner keep it but are still expanded, so a seed's reach
            // passes through other owners' territory and is measured in 4-neighbour steps across
            // the whole column set.
            if (ownerOf.get(k) < 0) {
                setOwner(k, slotToId.get(slot));
                assigned++;
            }
            int x = keyX(k);
            int z = keyZ(k);
            // Only existing columns are visited, so a connected group with no home column in it
            // stays unowned.
            for (long n : new long[]{key(x + 1, z), key(x - 1, z), key(x, z + 1), key(x, z - 1)}) {
                if (columns.contains(n) && reached.get(n) < 0) {
                    reached.put(n, slot);
                    queue.enqueue(n);
                }
            }
        }
        return assigned;
    }

    /**
     * Tests the bounding box only; true does not mean (x, z) is a column.
     */
    public boolean insideBounds(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public int size() {
        return columns.size();
    }

    public int version() {
        return version;
    }

    public long[] toArray() {
        return columns.toLongArray();
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    /** Id of the 4-connected component containing this column, or -1 if not a column. */
    public int componentId(int x, int z) {
        // Any add since the last build invalidates all cached ids and sizes.
        if (componentVersion != version) {
            componentOf.clear();
            componentSizes.clear();
            componentVersion = version;
        }
        long start = key(x, z);
        if (!columns.contains(start)) {
            return -1;
        }
        // componentOf keeps the default return value 0, which is a valid id, so absence is tested
        // with getOrDefault.
        int existing = componentOf.getOrDefault(start, -1);
        if (existing >= 0) {
            return existing;
        }
        // Ids follow the order of first query and index componentSizes, so they stay stable only
        // until the next add.
        int id = componentSizes.size();
        int size = 0;
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(start);
        // Columns are marked when enqueued, so each is queued once and size counts each dequeue
        // exactly once.
        componentOf.put(start, id);
        while (!queue.isEmpty()) {
            long k = queue.dequeueLong();
            size++;
            int cx = keyX(k);
            int cz = keyZ(k);
            for (long n : new long[]{key(cx + 1, cz), key(cx - 1, cz), key(cx, cz + 1), key(cx, cz - 1)}) {
                if (columns.contains(n) && !componentOf.containsKey(n)) {
                    componentOf.put(n, id);
                    queue.enqueue(n);
                }
            }
        }
        componentSizes.add(size);
        return id;
    }

    /** Size of the connected component containing this column, 0 if not a column. */
    public int componentSize(int x, int z) {
        int id = componentId(x, z);
        return id < 0 ? 0 : componentSizes.getInt(id);
    }

    /** Column nearest to (x, z) by squared distance; the center column if there are none. */
    public long nearest(int x, int z) {
        // A linear scan over all columns; an empty set returns the center key, and among equal
        // distances the first in hash iteration order wins.
        long best = key(centerX, centerZ);
        long bestDist = Long.MAX_VALUE;
        LongIterator iterator = columns.iterator();
        while (iterator.hasNext()) {
            long k = iterator.nextLong();
            long dx = keyX(k) - x;
            long dz = keyZ(k) - z;
            // Squaring in long keeps the products from overflowing int.
            long d = dx * dx + dz * dz;
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }
        return best;
    }
}
