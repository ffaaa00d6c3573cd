/*
 * Holds server-wide persistent data as SavedData: one DimBorder per dimension id plus per-player
 * maps keyed by the player's UUID string. Each mutating method calls setDirty, some only when a
 * value actually changes, which marks the state to be written through CODEC on save. get fetches
 * or creates the single instance from the overworld's data storage. The constructor copies every
 * incoming collection, nested maps included, into mutable HashMaps or a HashSet, so mutators can
 * write even when given Map.of or List.of defaults.
 */
package de.selleria.grenzland.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.Grenzland;

import java.util.Collections;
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

/** Server-global saved state: per-dimension borders and per-player progress. */
public class GrenzlandState extends SavedData {

    /**
     * Every field is optional with an empty default, so saves missing a section still load; the
     * field order must match the private constructor's parameters. guideGiven is written as a list
     * copy of the set, so its order is not fixed.
     */
    public static final Codec<GrenzlandState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, DimBorder.CODEC)
                    .optionalFieldOf("dimensions", Map.of())
                    .forGetter(s -> s.dimensions),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("rewards_given", Map.of())
                    .forGetter(s -> s.rewardsGiven),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .optionalFieldOf("stat_baselines", Map.of())
                    .forGetter(s -> s.statBaselines),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("xp_levels", Map.of())
                    .forGetter(s -> s.xpLevels),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("chests_opened", Map.of())
                    .forGetter(s -> s.chestsOpened),
            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                    .optionalFieldOf("daily_offer_day", Map.of())
                    .forGetter(s -> s.dailyOfferDay),
            Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.LONG))
                    .optionalFieldOf("homes", Map.of())
                    .forGetter(s -> s.homes),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("player_names", Map.of())
                    .forGetter(s -> s.playerNames),
            Codec.STRING.listOf()
                    .optionalFieldOf("guide_given", List.of())
                    .forGetter(s -> List.copyOf(s.guideGiven))
    ).apply(instance, GrenzlandState::new));

    /**
     * Registers the state under the mod's "state" id, with the no-argument constructor as the
     * factory for a fresh state and CODEC for loading and saving.
     */
    public static final SavedDataType<GrenzlandState> TYPE = new SavedDataType<>(
            Grenzland.id("state"),
            GrenzlandState::new,
            CODEC,
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES
    );

    /**
     * Keyed by dimension id; changes made directly to a DimBorder returned by getBorder do not
     * call setDirty here.
     */
    private final Map<String, DimBorder> dimensions;
    private final Map<String, Integer> rewardsGiven; // per-player reward count
    private final Map<String, Map<String, Integer>> statBaselines; // per-player first-seen stat values
    private final Map<String, Integer> xpLevels;
    private final Map<String, Integer> chestsOpened;
    private final Map<String, Long> dailyOfferDay; // per-player day of the last daily offer purchase
    /**
     * Home positions are stored as BlockPos.asLong values and unpacked with BlockPos.of.
     */
    private final Map<String, Map<String, Long>> homes; // per-player, per-dimension home block
    private final Map<String, String> playerNames;
    private final Set<String> guideGiven; // players who received the guide

    // Not persisted: bumped on home and name changes so readers can detect updates.
    private int homesVersion;

    public GrenzlandState() {
        // Nine empty collections, one per codec field.
        this(Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of());
    }

    private GrenzlandState(Map<String, DimBorder> dimensions, Map<String, Integer> rewardsGiven,
            Map<String, Map<String, Integer>> statBaselines, Map<String, Integer> xpLevels,
            Map<String, Integer> chestsOpened, Map<String, Long> dailyOfferDay, Map<String, Map<String, Long>> homes,
            Map<String, String> playerNames, List<String> guideGiven) {
        this.dimensions = new HashMap<>(dimensions);
        this.rewardsGiven = new HashMap<>(rewardsGiven);
        this.statBaselines = new HashMap<>();
        // Inner maps are copied as well so per-player entries can be changed in place.
        statBaselines.forEach((p, m) -> this.statBaselines.put(p, new HashMap<>(m)));
        this.xpLevels = new HashMap<>(xpLevels);
        this.chestsOpened = new HashMap<>(chestsOpened);
        this.dailyOfferDay = new HashMap<>(dailyOfferDay);
        this.homes = new HashMap<>();
        homes.forEach((p, m) -> this.homes.put(p, new HashMap<>(m)));
        this.playerNames = new HashMap<>(playerNames);
        this.guideGiven = new HashSet<>(guideGiven);
    }

    /** Bumped on every home/name change (not persisted). */
    public int homesVersion() {
        return homesVersion;
    }

    /** True once this player received the guide. */
    public boolean guideGiven(UUID player) {
        return this.guideGiven.contains(player.toString());
    }

    public void setGuideGiven(UUID player) {
        // Set.add returns false for a player already recorded, so repeat calls do not mark the
        // state dirty.
        if (this.guideGiven.add(player.toString())) {
            setDirty();
        }
    }

    /** The player's home block in a dimension, or null. */
    public BlockPos getHome(UUID player, String dimension) {
        Map<String, Long> perPlayer = this.homes.get(player.toString());
        Long packed = perPlayer == null ? null : perPlayer.get(dimension);
        return packed == null ? null : BlockPos.of(packed);
    }

    /** True when the player has a home in at least one dimension. */
    public boolean hasAnyHome(UUID player) {
        Map<String, Long> perPlayer = this.homes.get(player.toString());
        // clearHomes can leave an empty per-player map, which counts here as no home.
        return perPlayer != null && !perPlayer.isEmpty();
    }

    public void setHome(UUID player, String name, String dimension, BlockPos pos) {
        // Also records the player's name and bumps homesVersion, even when the position is
        // unchanged.
        this.homes.computeIfAbsent(player.toString(), k -> new HashMap<>()).put(dimension, pos.asLong());
        this.playerNames.put(player.toString(), name);
        this.homesVersion++;
        setDirty();
    }

    /** All known homes in one dimension, as player uuid -> home block. */
    public Map<String, BlockPos> homesIn(String dimension) {
        Map<String, BlockPos> result = new HashMap<>();
        this.homes.forEach((player, perDim) -> {
            Long packed = perDim.get(dimension);
            if (packed != null) {
                result.put(player, BlockPos.of(packed));
            }
        });
        return result;
    }

    /** Clears every home in one dimension. */
    public void clearHomes(String dimension) {
        // Per-player maps stay in place even when emptied, and the version is bumped even if
        // nothing was removed.
        this.homes.values().forEach(perDim -> perDim.remove(dimension));
        this.homesVersion++;
        setDirty();
    }

    public Map<String, String> playerNames() {
        return Collections.unmodifiableMap(this.playerNames);
    }

    /** Last known name (falls back to a uuid prefix). */
    public String playerName(String uuid) {
        // The fallback substring is built on every call, so a uuid shorter than 8 characters
        // throws StringIndexOutOfBoundsException; "123e4567-e89b-..." falls back to "123e4567".
        return this.playerNames.getOrDefault(uuid, uuid.substring(0, 8));
    }

    public void updateName(UUID player, String name) {
        // put returns the previous name, so only a new or changed name bumps the version; the
        // first name seen (previous null) counts as a change.
        if (!name.equals(this.playerNames.put(player.toString(), name))) {
            this.homesVersion++;
            setDirty();
        }
    }

    /** True if this player already bought the daily offer for the given day. */
    public boolean boughtDailyOffer(UUID player, long day) {
        Long last = this.dailyOfferDay.get(player.toString());
        // Only an exact match with the stored day counts; a missing entry means not bought.
        return last != null && last == day;
    }

    public void setDailyOfferBought(UUID player, long day) {
        this.dailyOfferDay.put(player.toString(), day);
        setDirty();
    }

    /** Chests this player has opened. */
    public int getChestsOpened(UUID player) {
        return this.chestsOpened.getOrDefault(player.toString(), 0);
    }

    public int addChestOpened(UUID player) {
        // merge starts a new player at 1 and returns the updated count.
        int count = this.chestsOpened.merge(player.toString(), 1, Integer::sum);
        setDirty();
        return count;
    }

    /** Clears one player's reward count, stat baselines, XP level and chest count. */
    public void resetPlayer(UUID player) {
        // Homes, names, the daily offer day and the guide flag are left untouched.
        String key = player.toString();
        this.rewardsGiven.remove(key);
        this.statBaselines.remove(key);
        this.xpLevels.remove(key);
        this.chestsOpened.remove(key);
        setDirty();
    }

    public Integer getXpLevel(UUID player) {
        return this.xpLevels.get(player.toString());
    }

    public void setXpLevel(UUID player, int level) {
        Integer old = this.xpLevels.put(player.toString(), level);
        // old is unboxed for the comparison, so an equal value does not mark the state dirty.
        if (old == null || old != level) {
            setDirty();
        }
    }

    /** First-seen baseline for a stat counter; the current value on first ask, then fixed. */
    public int statBaseline(UUID player, String statKey, int current) {
        // The first call stores current and returns it; for example, first 40 stores and returns
        // 40, and a later call with 55 still returns 40.
        Map<String, Integer> perPlayer = this.statBaselines.computeIfAbsent(player.toString(), k -> new HashMap<>());
        Integer baseline = perPlayer.get(statKey);
        if (baseline == null) {
            perPlayer.put(statKey, current);
            setDirty();
            return current;
        }
        return baseline;
    }

    public static GrenzlandState get(MinecraftServer server) {
        // Stored in the overworld's data storage, so every dimension shares this one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Map<String, DimBorder> borders() {
        // A read-only live view, which reflects later putBorder and removeBorder calls.
        return Collections.unmodifiableMap(this.dimensions);
    }

    public DimBorder getBorder(String dimensionId) {
        return this.dimensions.get(dimensionId);
    }

    public void putBorder(String dimensionId, DimBorder border) {
        this.dimensions.put(dimensionId, border);
        setDirty();
    }

    public void removeBorder(String dimensionId) {
        this.dimensions.remove(dimensionId);
        setDirty();
    }

    public int getRewardsGiven(UUID player) {
        return this.rewardsGiven.getOrDefault(player.toString(), 0);
    }

    public void setRewardsGiven(UUID player, int count) {
        // Overwrites the count as given, with no check against the previous value.
        this.rewardsGiven.put(player.toString(), count);
        setDirty();
    }
}
