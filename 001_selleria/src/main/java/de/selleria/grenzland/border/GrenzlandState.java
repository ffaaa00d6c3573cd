/*
 * Keeps all persistent state for the land borders and the per-player features in one saved-data
 * object. It holds a border per dimension plus many maps keyed by the player UUID string: rewards,
 * stat baselines, homes, names, wheel and shop data. `get` loads or creates a single instance in
 * the overworld's data storage, and `CODEC` writes it back. Every mutator calls `setDirty` so the
 * change is saved. `homesVersion` counts changes to homes and names so callers can detect them; it
 * is not part of the codec, so it starts at 0 after each load.
 */
package de.selleria.grenzland.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.Grenzland;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistenter Zustand der Land-Grenzen — pro Dimension eigene Sperrzone.
 */
public class GrenzlandState extends SavedData {
    /**
     * Every field is optional with an empty default, so a save that lacks a key still decodes. The
     * sets are written as lists through `List.copyOf`. The fifteen groups must stay in the same
     * order as the lambda parameters and the private constructor's arguments.
     */
    public static final Codec<GrenzlandState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, DimBorder.CODEC)
                    .optionalFieldOf("dimensions", java.util.Map.of()).forGetter(s -> s.dimensions),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("rewards_given", java.util.Map.of()).forGetter(s -> s.rewardsGiven),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .optionalFieldOf("stat_baselines", java.util.Map.of()).forGetter(s -> s.statBaselines),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("xp_levels", java.util.Map.of()).forGetter(s -> s.xpLevels),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("chests_opened", java.util.Map.of()).forGetter(s -> s.chestsOpened),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("daily_offer_day", java.util.Map.of()).forGetter(s -> s.dailyOfferDay),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("homes", java.util.Map.of()).forGetter(s -> s.homes),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("player_names", java.util.Map.of()).forGetter(s -> s.playerNames),
            Codec.STRING.listOf().optionalFieldOf("guide_given", java.util.List.of())
                    .forGetter(s -> java.util.List.copyOf(s.guideGiven)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("wheel_last", java.util.Map.of()).forGetter(s -> s.wheelLast),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("wheel_free", java.util.Map.of()).forGetter(s -> s.wheelFree),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("wheel_pending", java.util.Map.of()).forGetter(s -> s.wheelPending),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("shop_discounts", java.util.Map.of()).forGetter(s -> s.shopDiscounts),
            Codec.STRING.listOf().optionalFieldOf("start_reset", java.util.List.of())
                    .forGetter(s -> java.util.List.copyOf(s.startReset)),
            Codec.STRING.listOf().optionalFieldOf("open_dimensions", java.util.List.of())
                    .forGetter(s -> java.util.List.copyOf(s.openDimensions))
    ).apply(instance, (dims, rewarded, baselines, xpLevels, chests, offers, homes, names, guide, wheel, free, pending, discounts, start, open) ->
            new GrenzlandState(dims, rewarded, baselines, xpLevels, chests, offers, homes, names, guide, wheel, free, pending, discounts, start, open)));
    /**
     * The storage key comes from `Grenzland.id("state")`. The no-argument constructor creates the
     * state for a world that has none stored yet.
     */
    public static final SavedDataType<GrenzlandState> TYPE =
            new SavedDataType<>(Grenzland.id("state"), GrenzlandState::new, CODEC,
                    DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    /** dimension id → Grenzen. */
    private final Map<String, DimBorder> dimensions;
    /** Spieler-UUID → Anzahl ausgegebener Belohnungen. */
    private final Map<String, Integer> rewardsGiven;
    /** Spieler-UUID → (Stat-ID → gemerkter Ausgangswert). */
    private final Map<String, Map<String, Integer>> statBaselines;
    /** Spieler-UUID → gemerkte Erfahrungsstufe. */
    private final Map<String, Integer> xpLevels;
    /** Spieler-UUID → Anzahl durchsuchter Truhen. */
    private final Map<String, Integer> chestsOpened;
    /** Spieler-UUID → Tag des zuletzt gekauften Tagesangebots. */
    private final Map<String, Long> dailyOfferDay;
    /** Spieler-UUID → (Dimension → Heim-Position als BlockPos-Long). */
    private final Map<String, Map<String, Long>> homes;
    /** Spieler-UUID → zuletzt gesehener Name. */
    private final Map<String, String> playerNames;
    /** Spieler-UUIDs, die ihr Willkommensbuch schon bekommen haben. */
    private final Set<String> guideGiven;
    /** Spieler-UUID → Zeitstempel des letzten freien Prämienrad-Drehs. */
    private final Map<String, Long> wheelLast;
    /** Spieler-UUID → Zahl freier Prämienrad-Drehs. */
    private final Map<String, Integer> wheelFree;
    /** Spieler-UUID → offenes Prämienrad-Ergebnis. */
    private final Map<String, Integer> wheelPending;
    /** Spieler-UUID → (Prozent → Ablaufzeit); der beste aktive Rabatt zählt. */
    private final Map<String, Map<String, Long>> shopDiscounts;
    /** Spielerinnen, deren Fläche zurückgesetzt wurde und die jetzt neu wählen müssen. */
    private final Set<String> startReset;
    /** Bereits offene Dimensionen. */
    private final Set<String> openDimensions;
    /** Änderungszähler für Heime und Namen. */
    private int homesVersion;

    /**
     * Empty state: every map and set starts empty and `homesVersion` is 0.
     */
    public GrenzlandState(){
        this(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of(),
                Map.of(), Map.of(), Map.of(), Map.of(), List.of(), List.of());
    }

    /**
     * Copies every input into a fresh HashMap or HashSet, including each per-player inner map.
     * Decoded or `Map.of()` inputs may be immutable, and later `put` and `computeIfAbsent` calls
     * on the inner maps need mutable copies. Duplicate list entries collapse into one set element.
     */
    private GrenzlandState(Map<String, DimBorder> dimensions, Map<String, Integer> rewardsGiven,
                           Map<String, Map<String, Integer>> statBaselines, Map<String, Integer> xpLevels,
                           Map<String, Integer> chestsOpened, Map<String, Long> dailyOfferDay,
                           Map<String, Map<String, Long>> homes, Map<String, String> playerNames,
                           List<String> guideGiven, Map<String, Long> wheelLast, Map<String, Integer> wheelFree,
                           Map<String, Integer> wheelPending, Map<String, Map<String, Long>> shopDiscounts,
                           List<String> startReset, List<String> openDimensions){
        this.dimensions = new HashMap<>(dimensions);
        this.rewardsGiven = new HashMap<>(rewardsGiven);
        this.statBaselines = new HashMap<>();
        statBaselines.forEach((player, stats) -> this.statBaselines.put(player, new HashMap<>(stats)));
        this.xpLevels = new HashMap<>(xpLevels);
        this.chestsOpened = new HashMap<>(chestsOpened);
        this.dailyOfferDay = new HashMap<>(dailyOfferDay);
        this.homes = new HashMap<>();
        homes.forEach((player, dims) -> this.homes.put(player, new HashMap<>(dims)));
        this.playerNames = new HashMap<>(playerNames);
        this.guideGiven = new HashSet<>(guideGiven);
        this.wheelLast = new HashMap<>(wheelLast);
        this.wheelFree = new HashMap<>(wheelFree);
        this.wheelPending = new HashMap<>(wheelPending);
        this.shopDiscounts = new HashMap<>();
        shopDiscounts.forEach((player, rabatte) -> this.shopDiscounts.put(player, new HashMap<>(rabatte)));
        this.startReset = new HashSet<>(startReset);
        this.openDimensions = new HashSet<>(openDimensions);
    }

    /** Ist die Dimension schon offen? */
    public boolean isOpen(String dim){ return openDimensions.contains(dim); }

    /** Offene Dimension merken (→ Persistenz); false, wenn sie schon offen war. */
    public boolean open(String dim){
        // `Set.add` returns false when the dimension is already present, so nothing is marked
        // dirty for a repeat call.
        if(!openDimensions.add(dim)) return false;
        setDirty();
        return true;
    }

    /** Alle persönlichen Daten einer Person entfernen — liefert die entfernten Werte als JSON. */
    public com.google.gson.JsonObject forgetPlayer(UUID uuid){
        String id = uuid.toString();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        com.google.gson.JsonObject old = new com.google.gson.JsonObject();
        java.util.function.BiConsumer<String, Object> keep = (key, value) -> {
            if(value != null) old.add(key, gson.toJsonTree(value));
        };
        keep.accept("name", playerNames.remove(id));
        keep.accept("homes", homes.remove(id));
        keep.accept("rewards_given", rewardsGiven.remove(id));
        keep.accept("stat_baselines", statBaselines.remove(id));
        keep.accept("xp_level", xpLevels.remove(id));
        keep.accept("chests_opened", chestsOpened.remove(id));
        keep.accept("daily_offer_day", dailyOfferDay.remove(id));
        keep.accept("wheel_last", wheelLast.remove(id));
        keep.accept("wheel_free", wheelFree.remove(id));
        keep.accept("wheel_pending", wheelPending.remove(id));
        keep.accept("shop_discounts", shopDiscounts.remove(id));
        // `guideGiven` is a set with no value, so it is reported as `true` only when the UUID was
        // in it. The `startReset` entry is removed without being reported.
        if(guideGiven.remove(id)) old.addProperty("guide_given", true);
        startReset.remove(id);
        homesVersion++;
        setDirty();
        return old;
    }

    /** Alle Homes einer Person löschen (nur wenn welche da waren). */
    public void removeHomes(UUID player){
        // Counts a change only when the player had a homes map at all; an existing but empty map
        // still counts.
        if(homes.remove(player.toString()) != null){ homesVersion++; setDirty(); }
    }

    /** Muss die Person ihren Start noch neu wählen? */
    public boolean isStartReset(UUID player){ return startReset.contains(player.toString()); }

    /** Merkt oder löscht den Start-Reset-Vermerk. */
    public void setStartReset(UUID player, boolean pending){
        // Chooses `add` or `remove` by `pending`. Both return whether the set actually changed, so
        // an unchanged flag is not marked dirty.
        if(pending ? startReset.add(player.toString()) : startReset.remove(player.toString())) setDirty();
    }

    /** Änderungszähler der Heime und Namen. */
    public int homesVersion(){ return homesVersion; }

    /** Hat diese Spielerin ihr Willkommensbuch schon bekommen? */
    public boolean guideGiven(UUID player){ return guideGiven.contains(player.toString()); }

    /** Merkt, dass das Willkommensbuch ausgegeben ist. */
    public void setGuideGiven(UUID player){ if(guideGiven.add(player.toString())) setDirty(); }

    /** Heim der Person in einer bestimmten Dimension — null für noch nicht gesetzte. */
    public BlockPos getHome(UUID player, String dimension){
        // Homes are stored as packed longs from `BlockPos.asLong`. A missing player or dimension
        // yields null, and `BlockPos.of` unpacks the rest.
        Map<String, Long> dims = homes.get(player.toString());
        Long pos = dims == null ? null : dims.get(dimension);
        return pos == null ? null : BlockPos.of(pos);
    }

    /** Hat die Person irgendwo ein Heim? */
    public boolean hasAnyHome(UUID player){
        Map<String, Long> dims = homes.get(player.toString());
        // The emptiness check is needed because `clearHomes` removes dimensions but leaves empty
        // inner maps behind.
        return dims != null && !dims.isEmpty();
    }

    /** Setzt das Heim der Person in einer Dimension und merkt ihren Namen. */
    public void setHome(UUID player, String name, String dimension, BlockPos pos){
        // Creates the inner map on first use and overwrites any earlier home in the same
        // dimension. The name is stored too so `playerName` can show it later.
        homes.computeIfAbsent(player.toString(), k -> new HashMap<>()).put(dimension, pos.asLong());
        playerNames.put(player.toString(), name);
        homesVersion++;
        setDirty();
    }

    /** Alle Heime einer Dimension (Spieler-UUID → Position). */
    public Map<String, BlockPos> homesIn(String dimension){
        // Builds a new map on each call, so callers may change it freely. Players with no home in
        // this dimension are left out.
        Map<String, BlockPos> result = new HashMap<>();
        homes.forEach((player, dims) -> {
            Long pos = dims.get(dimension);
            if(pos != null) result.put(player, BlockPos.of(pos));
        });
        return result;
    }

    /** Löscht alle Heime einer Dimension. */
    public void clearHomes(String dimension){
        // Leaves a player's inner map in place even when it becomes empty. Bumps the version even
        // if no home existed.
        homes.values().forEach(dims -> dims.remove(dimension));
        homesVersion++;
        setDirty();
    }

    /**
     * Read-only view of the live map; `LandReset.find` searches it to resolve offline names.
     */
    public Map<String, String> playerNames(){ return java.util.Collections.unmodifiableMap(playerNames); }

    /** Zuletzt bekannter Name der Person, sonst die ersten 8 Zeichen der UUID. */
    public String playerName(String uuid){
        // For a UUID string the fallback is its first group, e.g. `123e4567-e89b-...` gives
        // `123e4567`. The key must be at least 8 characters long.
        return playerNames.getOrDefault(uuid, uuid.substring(0, 8));
    }

    /** Merkt den aktuellen Namen. */
    public void updateName(UUID player, String name){
        // `put` returns the previous name. Only a different name, or a first name where
        // `equals(null)` is false, bumps the version and marks dirty.
        if(!name.equals(playerNames.put(player.toString(), name))){ homesVersion++; setDirty(); }
    }

    /** Hat die Person das Tagesangebot an diesem Tag schon gekauft? */
    public boolean boughtDailyOffer(UUID player, long day){
        Long last = dailyOfferDay.get(player.toString());
        // Compares by unboxing the stored day, so only an exact match on the same day counts as
        // bought.
        return last != null && last == day;
    }

    /** Merkt, dass das Tagesangebot an diesem Tag gekauft wurde (→ Persistenz). */
    public void setDailyOfferBought(UUID player, long day){
        dailyOfferDay.put(player.toString(), day);
        setDirty();
    }

    /** Zeitstempel des letzten freien Prämienrad-Drehs (0 = noch nie). */
    public long wheelLast(UUID player){ return wheelLast.getOrDefault(player.toString(), 0L); }

    /**
     * Overwrites the timestamp and always marks dirty.
     */
    public void setWheelLast(UUID player, long time){
        wheelLast.put(player.toString(), time);
        setDirty();
    }

    /** Anzahl freier Prämienrad-Drehs. */
    public int wheelFree(UUID player){ return wheelFree.getOrDefault(player.toString(), 0); }

    /**
     * Clamps at 0 and removes the entry at 0, so the map only holds positive counts. For example,
     * 1 + (−3) gives `max(0, −2)` = 0, and the entry is dropped.
     */
    public void addWheelFree(UUID player, int delta){
        int neu = Math.max(0, wheelFree(player) + delta);
        if(neu == 0) wheelFree.remove(player.toString());
        else wheelFree.put(player.toString(), neu);
        setDirty();
    }

    /** Offenes Prämienrad-Ergebnis (null = keins). */
    public Integer wheelPending(UUID player){ return wheelPending.get(player.toString()); }

    /**
     * A null `field` clears the pending result; any other value replaces it.
     */
    public void setWheelPending(UUID player, Integer field){
        if(field == null) wheelPending.remove(player.toString());
        else wheelPending.put(player.toString(), field);
        setDirty();
    }

    /** Aktiver bester Rabatt (Prozent, Ablaufzeit) — abgelaufene werden ausgefegt. */
    public long[] shopDiscount(UUID player, long now){
        Map<String, Long> discounts = shopDiscounts.get(player.toString());
        if(discounts == null) return new long[]{0, 0};
        if(discounts.values().removeIf(expiry -> expiry <= now)){
            if(discounts.isEmpty()) shopDiscounts.remove(player.toString());
            setDirty();
        }
        long percent = 0, until = 0;
        for(var e : discounts.entrySet()){
            int p = Integer.parseInt(e.getKey());
            if(p > percent){ percent = p; until = e.getValue(); }
        }
        return new long[]{percent, until};
    }

    /**
     * The percentage becomes the string key. `merge` with `max` keeps the later expiry for the
     * same percentage: 20% until 100, then 20% until 80, stays at 100.
     */
    public void addShopDiscount(UUID player, int percent, long until){
        shopDiscounts.computeIfAbsent(player.toString(), k -> new HashMap<>())
                .merge(String.valueOf(percent), until, Math::max);
        setDirty();
    }

    /** Durchsuchte Truhen der Person (0 für unbekannte). */
    public int getChestsOpened(UUID player){ return chestsOpened.getOrDefault(player.toString(), 0); }

    /** Merkt eine weitere durchsuchte Truhe und liefert den neuen Stand. */
    public int addChestOpened(UUID player){
        // `merge` with `Integer::sum` starts an unknown player at 1 and increments otherwise.
        int count = chestsOpened.merge(player.toString(), 1, Integer::sum);
        setDirty();
        return count;
    }

    /** Setzt Belohnungen, Ausgangswerte, Erfahrungsstufe und Truhenzahl der Person zurück. */
    public void resetPlayer(UUID player){
        String id = player.toString();
        rewardsGiven.remove(id);
        statBaselines.remove(id);
        xpLevels.remove(id);
        chestsOpened.remove(id);
        setDirty();
    }

    /** Gemerkte Erfahrungsstufe der Person (null = keine). */
    public Integer getXpLevel(UUID player){ return xpLevels.get(player.toString()); }

    /** Merkt die Erfahrungsstufe (→ Persistenz). */
    public void setXpLevel(UUID player, int level){
        // `old != level` unboxes `old` because `level` is an `int`, so values are compared and an
        // unchanged level is not marked dirty.
        Integer old = xpLevels.put(player.toString(), level);
        if(old == null || old != level) setDirty();
    }

    /** Ausgangswert der Person für eine Statistik: beim ersten Aufruf wird der
     * aktuelle Wert gemerkt und zurückgegeben, danach immer dieser gemerkte Wert. */
    public int statBaseline(UUID player, String statId, int current){
        Map<String, Integer> stats = statBaselines.computeIfAbsent(player.toString(), k -> new HashMap<>());
        Integer base = stats.get(statId);
        if(base == null){
            stats.put(statId, current);
            setDirty();
            return current;
        }
        return base;
    }

    /**
     * Always reads from the overworld's storage, so all dimensions share this one instance.
     * `computeIfAbsent` decodes the stored data or creates an empty state through `TYPE`.
     */
    public static GrenzlandState get(MinecraftServer server){
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The map itself is read-only, but the `DimBorder` values are live objects. A caller that
     * changes them must call `setDirty` itself, as `LandReset.run` does.
     */
    public java.util.Map<String, DimBorder> borders(){ return java.util.Collections.unmodifiableMap(dimensions); }

    /**
     * Null when the dimension has no border entry.
     */
    public DimBorder getBorder(String dimension){ return dimensions.get(dimension); }

    /**
     * Replaces any earlier border for this dimension.
     */
    public void putBorder(String dimension, DimBorder border){
        dimensions.put(dimension, border);
        setDirty();
    }

    /** Entfernt die Grenzen einer Dimension. */
    public void removeBorder(String dimension){
        // Marks dirty even when the dimension had no border.
        dimensions.remove(dimension);
        setDirty();
    }

    /**
     * 0 for players with no record.
     */
    public int getRewardsGiven(UUID player){ return rewardsGiven.getOrDefault(player.toString(), 0); }

    /**
     * Overwrites the count and always marks dirty.
     */
    public void setRewardsGiven(UUID player, int count){
        rewardsGiven.put(player.toString(), count);
        setDirty();
    }
}
