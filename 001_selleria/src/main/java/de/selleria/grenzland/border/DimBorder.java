/*
 * Keeps the claimed block columns of one dimension, each packed into a long, with at most one
 * owner per column, a set of columns released by their owner, and a bounding box that only grows.
 * Owner names are interned to stable indices. ownerOf maps a column to its owner's index. A
 * per-owner stamp and the global version tell the lazily filled flood-fill caches (whole-set
 * components and per-owner areas) when to discard their results. A column must be contained before
 * it can be owned, so the codec constructor loads columns first, then owners, then released keys.
 */
package de.selleria.grenzland.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

/**
 * One dimension's claimed columns around a centre.
 * Columns are packed into longs (x in the high, z in the low 32 bits).
 */
public final class DimBorder {

    /**
     * Encodes the centre, all columns, each owner as a name mapped to a key stream, and the
     * released keys. On read, owners defaults to an empty map and sold may be absent, so data
     * without these fields still decodes.
     */
    public static final Codec<DimBorder> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("center_x").forGetter(b -> b.centerX),
            Codec.INT.fieldOf("center_z").forGetter(b -> b.centerZ),
            Codec.LONG_STREAM.fieldOf("columns").forGetter(b -> LongStream.of(b.columns.toLongArray())),
            Codec.unboundedMap(Codec.STRING, Codec.LONG_STREAM).optionalFieldOf("owners", Map.of()).forGetter(b -> b.ownerStreams()),
            // columns released via removeColumns; only written when there are any
            Codec.LONG_STREAM.optionalFieldOf("sold").forGetter(b -> b.soldStream())
    ).apply(i, (cx, cz, stored, owners, sold) -> new DimBorder(cx, cz, stored, owners, sold)));

    /**
     * The centre is only stored and returned; nearest falls back to it when no column exists.
     */
    private final int centerX;
    private final int centerZ;
    /**
     * Every key in ownerOf is also in this set, because setOwner rejects keys that are not
     * contained and every removal drops the key from both.
     */
    private final LongOpenHashSet columns = new LongOpenHashSet();
    /** keys released by removeColumns: no longer contained and no longer owned */
    private final LongOpenHashSet sold = new LongOpenHashSet();
    /**
     * The inverted starting extremes make insideBounds false everywhere until the first add.
     * Removals never shrink the box, so it can be larger than the current set but never smaller.
     */
    private int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

    /** Bumped whenever the column set changes – the component cache revalidates against it. */
    private int version;

    // transient connected-component cache; invalidated whenever `version` changes
    private final Long2IntOpenHashMap componentOf = new Long2IntOpenHashMap();
    /**
     * Indexed by component id; ids are handed out in the order components are first queried after
     * a reset.
     */
    private final IntArrayList componentSizes = new IntArrayList();
    /**
     * Differs from the starting version 0, so the first componentId call always resets the cache.
     */
    private int componentVersion = -1;

    /**
     * Column -> owner index. Every column has at most one owner; ownerless columns keep no entry.
     */
    private final Long2IntOpenHashMap ownerOf = new Long2IntOpenHashMap();
    /**
     * Owner index to name. Entries are never removed or reused, so an owner whose land is all gone
     * keeps its index.
     */
    private final java.util.List<String> ownerIds = new java.util.ArrayList<>();
    private final Object2IntOpenHashMap<String> ownerIndex = new Object2IntOpenHashMap<>();
    /**
     * Per-owner change counter, bumped whenever that owner gains or loses a column; OwnerAreas
     * compares its own stamp against it.
     */
    private final IntArrayList ownerStamps = new IntArrayList();
    /**
     * Parallel to ownerIds and ownerStamps: the same index addresses the same owner in all three
     * lists.
     */
    private final java.util.List<OwnerAreas> ownerAreas = new java.util.ArrayList<>();

    /** The shortest allowed rights edge. */
    public static final int MIN_RIGHTS_WIDTH = 3;

    /**
     * A 4-connected area of one owner's columns. "Wide" means the area contains at least one
     * 3x3 square filled entirely by that owner.
     *
     * @param sample the column the flood fill started from
     */
    public record Area(int id, int size, boolean wide, long sample,
                       int minX, int minZ, int maxX, int maxZ) {
    }

    /** Per-owner area cache; rebuilt wholesale when that owner's stamp changes. */
    private static final class OwnerAreas {
        /**
         * -1 never matches a real stamp, which starts at 0, so the first lookup clears the cache
         * and adopts the current stamp.
         */
        int stamp = -1;
        final Long2IntOpenHashMap areaOf = new Long2IntOpenHashMap(); // column -> area id
        final java.util.List<Area> areas = new java.util.ArrayList<>();

        OwnerAreas() {
            // -1 marks a column whose area has not been computed yet.
            areaOf.defaultReturnValue(-1);
        }
    }

    public DimBorder(int centerX, int centerZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        // -1 means unowned or unknown owner; every lookup below tests for it with < 0.
        this.ownerOf.defaultReturnValue(-1);
        this.ownerIndex.defaultReturnValue(-1);
    }

    private DimBorder(int centerX, int centerZ, LongStream stored, java.util.Map<String, LongStream> owners,
                      java.util.Optional<LongStream> soldKeys) {
        this(centerX, centerZ);
        // add also widens the bounding box and bumps version for each column.
        stored.forEach(key -> add(keyX(key), keyZ(key)));
        // owners after columns: setOwner only accepts contained columns
        owners.forEach((owner, keys) -> keys.forEach(key -> setOwner(key, owner)));
        soldKeys.ifPresent(keys -> keys.forEach(key -> {
            if (!columns.contains(key)) {
                sold.add(key); // stored wins over sold: a key is either contained or released
            }
        }));
    }

    /**
     * An empty Optional makes the codec omit the sold field entirely.
     */
    private java.util.Optional<LongStream> soldStream() {
        return sold.isEmpty() ? java.util.Optional.empty()
                : java.util.Optional.of(LongStream.of(sold.toLongArray()));
    }

    public boolean isSold(long key) {
        // Checking isEmpty first skips the hash lookup in the common case where nothing has been
        // released.
        return !sold.isEmpty() && sold.contains(key);
    }

    public static long key(int x, int z) {
        // x fills the upper 32 bits, and masking z stops its sign extension from overwriting them.
        // Example: key(-1, 2) = 0xFFFFFFFF00000002. keyX shifts it back arithmetically to -1, and
        // keyZ truncates it to 2.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static int keyX(long key) {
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

    /** Adds an ownerless column. */
    public boolean add(int x, int z) {
        // A column that is already present returns false without touching version, bounds or
        // owner.
        if (!columns.add(key(x, z))) {
            return false;
        }
        if (!sold.isEmpty()) {
            sold.remove(key(x, z)); // a column is never both contained and sold
        }
        // Growth of the set invalidates the component cache. Owner stamps stay as they are because
        // the new column has no owner.
        version++;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
        return true;
    }

    /** Adds a column owned by one owner. */
    public boolean add(int x, int z, String owner) {
        // If the column was already present, its current owner is kept and the given owner is
        // ignored.
        if (!add(x, z)) {
            return false;
        }
        setOwner(key(x, z), owner);
        return true;
    }

    /** Assigns an already contained column to one owner; a null or empty owner is ignored. */
    public void setOwner(long key, String owner) {
        // Skipping keys that are not contained keeps every owned column inside columns.
        if (owner == null || owner.isEmpty() || !columns.contains(key)) {
            return;
        }
        // The first time a name appears, it gets the next index and fresh entries in all parallel
        // lists.
        int idx = ownerIndex.getInt(owner);
        if (idx < 0) {
            idx = ownerIds.size();
            ownerIds.add(owner);
            ownerIndex.put(owner, idx);
            ownerStamps.add(0);
            ownerAreas.add(new OwnerAreas());
        }
        // put returns the previous index, or -1. Only a real change bumps both the new and the old
        // owner's stamps so their area caches rebuild. version stays the same because the column
        // set itself is unchanged.
        int old = ownerOf.put(key, idx);
        if (old != idx) {
            ownerStamps.set(idx, ownerStamps.getInt(idx) + 1);
            if (old >= 0) {
                ownerStamps.set(old, ownerStamps.getInt(old) + 1);
            }
        }
    }

    /** Gives up all land of owner {@code owner}; the land is free again. Returns the count. */
    public int removeOwner(String owner) {
        int idx = ownerIndex.getInt(owner);
        if (idx < 0) {
            return 0;
        }
        // Matching keys are gathered first and removed afterwards, so ownerOf is not changed while
        // its entries are being iterated.
        var keys = new it.unimi.dsi.fastutil.longs.LongArrayList();
        ownerOf.long2IntEntrySet().forEach(e -> {
            if (e.getIntValue() == idx) {
                keys.add(e.getLongKey());
            }
        });
        // Unlike removeColumns, these keys are not recorded in sold, and the bounding box keeps
        // its size.
        for (long k : keys) {
            columns.remove(k);
            ownerOf.remove(k);
        }
        // Only this owner's stamp changes; its name and index stay registered.
        if (!keys.isEmpty()) {
            version++;
            ownerStamps.set(idx, ownerStamps.getInt(idx) + 1);
        }
        return keys.size();
    }

    /**
     * Releases specific columns of one owner. The columns land in {@code sold}: no longer
     * contained and no longer owned.
     *
     * @return how many columns were actually released
     */
    public int removeColumns(long[] keys, String owner) {
        int idx = ownerIndex.getInt(owner);
        if (idx < 0) {
            return 0;
        }
        int removed = 0;
        for (long k : keys) {
            // Keys this owner does not hold are skipped: unowned keys, absent keys, and repeats in
            // the array whose first occurrence was already released.
            if (ownerOf.get(k) == idx) {
                columns.remove(k);
                ownerOf.remove(k);
                sold.add(k);
                removed++;
            }
        }
        if (removed > 0) {
            version++;
            ownerStamps.set(idx, ownerStamps.getInt(idx) + 1);
        }
        return removed;
    }

    /** Owner of a column, or null if it has none. */
    public String owner(long key) {
        int idx = ownerOf.get(key);
        return idx < 0 ? null : ownerIds.get(idx);
    }

    /** Persisted representation: one long[] per owner. */
    public java.util.Map<String, long[]> ownerColumns() {
        // One list per owner index, filled in a single pass over ownerOf. Owners with no columns
        // left are left out, so they are not written by the codec.
        var lists = new java.util.ArrayList<it.unimi.dsi.fastutil.longs.LongArrayList>();
        for (int i = 0; i < ownerIds.size(); i++) {
            lists.add(new it.unimi.dsi.fastutil.longs.LongArrayList());
        }
        ownerOf.long2IntEntrySet().forEach(e -> lists.get(e.getIntValue()).add(e.getLongKey()));
        var result = new java.util.HashMap<String, long[]>();
        for (int i = 0; i < ownerIds.size(); i++) {
            if (!lists.get(i).isEmpty()) {
                result.put(ownerIds.get(i), lists.get(i).toLongArray());
            }
        }
        return result;
    }

    private java.util.Map<String, java.util.stream.LongStream> ownerStreams() {
        var result = new java.util.HashMap<String, java.util.stream.LongStream>();
        ownerColumns().forEach((owner, keys) -> result.put(owner, LongStream.of(keys)));
        return result;
    }

    /**
     * Flood-fills ownership into unowned columns from the owners' home columns: each column
     * goes to the home that reaches it first, homes taken in name order. Returns the number of
     * newly assigned columns.
     */
    public int assignUnowned(java.util.Map<String, Long> homes) {
        // Because ownerOf only holds contained keys, equal sizes mean every column already has an
        // owner and there is nothing to flood.
        if (ownerOf.size() >= columns.size()) {
            return 0;
        }
        var reached = new Long2IntOpenHashMap();
        reached.defaultReturnValue(-1);
        var queue = new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
        var sources = new java.util.ArrayList<String>();
        // Homes are taken in name order. A home outside the set, or on a column already claimed by
        // an earlier home, is skipped. Source indices follow the accepted order.
        homes.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).forEach(e -> {
            long k = e.getValue();
            if (columns.contains(k) && reached.get(k) < 0) {
                reached.put(k, sources.size());
                sources.add(e.getKey());
                queue.enqueue(k);
            }
        });
        int assigned = 0;
        // Breadth-first search from all homes at once. Each column keeps the source that reached
        // it first, and ties go to the source enqueued earlier. The fill passes through owned
        // columns, so it can reach unowned land behind them. Example: homes a at (0,0) and b at
        // (4,0) on a row 0..4 give (1,0) and (2,0) to a and (3,0) to b, because a's wave reaches
        // (2,0) first.
        while (!queue.isEmpty()) {
            long k = queue.dequeueLong();
            int src = reached.get(k);
            // Columns that already have an owner keep it; only unowned ones, including an unowned
            // home, are assigned and counted.
            if (ownerOf.get(k) < 0) {
                setOwner(k, sources.get(src));
                assigned++;
            }
            int x = keyX(k), z = keyZ(k);
            for (long n : new long[]{key(x + 1, z), key(x - 1, z), key(x, z + 1), key(x, z - 1)}) {
                if (columns.contains(n) && reached.get(n) < 0) {
                    reached.put(n, src);
                    queue.enqueue(n);
                }
            }
        }
        return assigned;
    }

    /** Inside the bounding box? Anything outside is guaranteed unclaimed. */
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

    /** Connected component of a column, or -1; cached until the column set changes. */
    public int componentId(int x, int z) {
        // Any change to version discards all cached components. Afterwards only the components
        // that are asked for are rebuilt.
        if (componentVersion != version) {
            componentOf.clear();
            componentSizes.clear();
            componentVersion = version;
        }
        long start = key(x, z);
        if (!columns.contains(start)) {
            return -1;
        }
        int id = componentOf.getOrDefault(start, -1);
        if (id >= 0) {
            return id;
        }
        // The new id is the next free slot. Every column reachable through 4-neighbours is
        // labelled with it, so later lookups inside the same component hit the cache.
        id = componentSizes.size();
        int size = 0;
        var queue = new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
        queue.enqueue(start);
        componentOf.put(start, id);
        while (!queue.isEmpty()) {
            long k = queue.dequeueLong();
            size++;
            int cx = keyX(k), cz = keyZ(k);
            for (long n : new long[]{key(cx + 1, cz), key(cx - 1, cz), key(cx, cz + 1), key(cx, cz - 1)}) {
                // Marking a column when it is enqueued means each one is dequeued, and counted in
                // size, exactly once.
                if (columns.contains(n) && !componentOf.containsKey(n)) {
                    componentOf.put(n, id);
                    queue.enqueue(n);
                }
            }
        }
        componentSizes.add(size);
        return id;
    }

    public int componentSize(int x, int z) {
        int id = componentId(x, z);
        // Columns that are not contained report size 0.
        return id < 0 ? 0 : componentSizes.getInt(id);
    }

    // ---- per-owner areas ----

    private OwnerAreas areasOf(int idx) {
        // A stamp mismatch drops all areas of this owner; area and areas recompute them on demand.
        var cache = ownerAreas.get(idx);
        int stamp = ownerStamps.getInt(idx);
        if (cache.stamp != stamp) {
            cache.areaOf.clear();
            cache.areas.clear();
            cache.stamp = stamp;
        }
        return cache;
    }

    /**
     * An area's id is its position in cache.areas, so the id is taken before the area is appended
     * at the end.
     */
    private Area computeArea(int idx, OwnerAreas cache, long start) {
        int id = cache.areas.size();
        var cols = new it.unimi.dsi.fastutil.longs.LongArrayList();
        var queue = new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
        queue.enqueue(start);
        cache.areaOf.put(start, id);
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        while (!queue.isEmpty()) {
            long k = queue.dequeueLong();
            cols.add(k);
            int cx = keyX(k), cz = keyZ(k);
            x0 = Math.min(x0, cx);
            x1 = Math.max(x1, cx);
            z0 = Math.min(z0, cz);
            z1 = Math.max(z1, cz);
            for (long n : new long[]{key(cx + 1, cz), key(cx - 1, cz), key(cx, cz + 1), key(cx, cz - 1)}) {
                // Only 4-neighbours with the same owner index join the area, and marking on
                // enqueue visits each column once.
                if (ownerOf.get(n) == idx && !cache.areaOf.containsKey(n)) {
                    cache.areaOf.put(n, id);
                    queue.enqueue(n);
                }
            }
        }
        // Stops at the first column that is the lower corner of a 3x3 square fully held by this
        // owner.
        boolean wide = false;
        for (int i = 0; i < cols.size() && !wide; i++) {
            wide = fullSquare(idx, keyX(cols.getLong(i)), keyZ(cols.getLong(i)));
        }
        var area = new Area(id, cols.size(), wide, start, x0, z0, x1, z1);
        cache.areas.add(area);
        return area;
    }

    /**
     * Tests the square from (x,z) to (x+2,z+2), so a square is only found from its corner with the
     * smallest x and z. Example: owning exactly x 0..2 by z 0..2 makes (0,0) pass, while (1,1)
     * fails because (3,3) is not owned.
     */
    private boolean fullSquare(int idx, int x, int z) {
        for (int dx = 0; dx < MIN_RIGHTS_WIDTH; dx++) {
            for (int dz = 0; dz < MIN_RIGHTS_WIDTH; dz++) {
                if (ownerOf.get(key(x + dx, z + dz)) != idx) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The area a column belongs to (4-connected, owner-uniform), or null for unowned land. */
    public Area area(long key) {
        int idx = ownerOf.get(key);
        if (idx < 0) {
            return null;
        }
        var cache = areasOf(idx);
        int id = cache.areaOf.get(key);
        // Returns the cached area, or floods a new one starting here, which then uses this key as
        // its sample.
        return id >= 0 ? cache.areas.get(id) : computeArea(idx, cache, key);
    }

    /** Do two columns lie in the same area of the same owner? */
    public boolean sameArea(long a, long b) {
        // Both columns must have the same owner index. Computing a's area labels every column
        // connected to it, so b's cached id equals a's id exactly when the two are connected. If b
        // lies in a different area that has not been computed yet, its lookup gives -1 and the
        // result is false.
        int idx = ownerOf.get(a);
        if (idx < 0 || ownerOf.get(b) != idx) {
            return false;
        }
        var area = area(a);
        return area != null && areasOf(idx).areaOf.get(b) == area.id();
    }

    /** All columns of one owner. */
    public long[] columnsOf(String owner) {
        // An unknown owner gives an empty array. Otherwise the order follows the hash map's
        // iteration.
        int idx = ownerIndex.getInt(owner);
        if (idx < 0) {
            return new long[0];
        }
        var out = new it.unimi.dsi.fastutil.longs.LongArrayList();
        ownerOf.long2IntEntrySet().forEach(e -> {
            if (e.getIntValue() == idx) {
                out.add(e.getLongKey());
            }
        });
        return out.toLongArray();
    }

    /** All areas of one owner, biggest first. */
    public java.util.List<Area> areas(String owner) {
        int idx = ownerIndex.getInt(owner);
        if (idx < 0) {
            return List.of();
        }
        var cache = areasOf(idx);
        // Floods every area of this owner not yet in the cache, so afterwards the cache holds all
        // of them.
        ownerOf.long2IntEntrySet().forEach(e -> {
            if (e.getIntValue() == idx && cache.areaOf.get(e.getLongKey()) < 0) {
                computeArea(idx, cache, e.getLongKey());
            }
        });
        var result = new java.util.ArrayList<>(cache.areas);
        // List.sort is stable, so areas of equal size keep the order in which they were computed.
        result.sort((a, b) -> Integer.compare(b.size(), a.size()));
        return result;
    }

    /** The column closest to (x,z), or the centre if there are no columns. */
    public long nearest(int x, int z) {
        // With no columns, the centre key is returned even though that column is not contained.
        long best = key(centerX, centerZ);
        long bestDist = Long.MAX_VALUE;
        for (var it = columns.iterator(); it.hasNext(); ) {
            long k = it.nextLong();
            long dx = keyX(k) - x, dz = keyZ(k) - z;
            // Comparing squared distances avoids a square root. The strict < keeps the first
            // column found on a tie, and that order depends on the hash set.
            long d = dx * dx + dz * dz;
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }
        return best;
    }
}
