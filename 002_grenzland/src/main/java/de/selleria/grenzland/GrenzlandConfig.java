/*
 * Holds the mod's settings as one shared GrenzlandConfig object, which Gson reads from and writes
 * back to grenzland.json in the loader's config directory. load() parses the file, fills gaps and
 * applies version-gated migrations to the parsed object, then swaps it in as the shared instance.
 * It then stamps the current version and writes the object back, so the file gains any new fields.
 * get() returns whatever instance the last successful load left. RewardEntry, ShopTier and
 * ShopCurrency are plain data rows that Gson maps to JSON array elements, and the default
 * factories build fresh lists both for field initialisers and for repairs.
 */
package de.selleria.grenzland;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Einstellungen aus config/grenzland.json.
 */
public class GrenzlandConfig {

    /**
     * Pretty printing keeps the rewritten file readable for hand editing; with HTML escaping off,
     * characters such as '=' or '<' in strings like webUrl are written literally rather than as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as an all-defaults object, so get() has a value before load() runs and when the file
     * is unreadable; load() replaces the reference, so a reference taken earlier keeps the old
     * values.
     */
    private static GrenzlandConfig instance = new GrenzlandConfig();

    /** Aktuelle Versionsmarke der Konfigurationsdatei. */
    private static final int CURRENT_VERSION = 5;

    public static class RewardEntry {
        public String item;
        public int count;
        /**
         * Boxed, and the class has no no-argument constructor, so Gson skips the constructor and a
         * JSON entry without a weight reads as null rather than 0.
         */
        public Integer weight;

        public RewardEntry(String item, int count, int weight) {
            this.item = item;
            this.count = count;
            this.weight = weight;
        }
    }

    /** Preisstufe nach Fläche mit prozentualer Abweichung. */
    public static class ShopTier {
        /**
         * The default list orders tiers by rising maxArea and ends with an entry whose maxArea is
         * -1; percent is signed, e.g. -15 for the first tier.
         */
        public int maxArea;
        public int percent;

        public ShopTier(int maxArea, int percent) {
            this.maxArea = maxArea;
            this.percent = percent;
        }
    }

    /** Preise einer Währung je Steingröße. */
    public static class ShopCurrency {
        public String item;
        public int price1x1;
        public int price3x3;
        public int price5x5;

        public ShopCurrency(String item, int price1x1, int price3x3, int price5x5) {
            this.item = item;
            this.price1x1 = price1x1;
            this.price3x3 = price3x3;
            this.price5x5 = price5x5;
        }
    }

    /**
     * Defaults to 0, so a file without this key counts as the oldest format and passes through
     * every migration in load().
     */
    public int configVersion = 0;
    public int startRadius = 2;      // 5×5
    public int startDistanceMin = 64;
    public int startDistanceMax = 100;
    /**
     * Wrapped in an ArrayList because List.of is immutable; Gson replaces the list when the key is
     * present in the file.
     */
    public List<Integer> startChoiceDistances = new ArrayList<>(List.of(400, 1000));

    public int mediumStoneEvery = 5;
    public int largeStoneEvery = 10;
    public boolean exemptCreative = true;
    public int wallRange = 32;
    /** Client-seitige Grenzdarstellung; ab Version 4 standardmäßig aus. */
    public boolean clientBorder = false;
    public String wallStyle = "staub";
    public int wallGlassInterval = 40;
    public int wallInterval = 10;

    public boolean levelUpReward = true;
    public boolean levelUpOnlyNewHighest = false;
    public int maxEnclosedFill = 16384;
    public boolean chestRewards = true;

    /**
     * Because this class has an implicit no-argument constructor, Gson runs these initialisers, so
     * any key missing from the file keeps its full default list.
     */
    public List<ShopCurrency> shopPrices = defaultShopPrices();
    public int combineToMedium = 9;
    public int combineToLarge = 3;
    public int splitMediumTo1x1 = 7;
    public int splitLargeTo1x1 = 20;
    public int lineStoneLength = 10;
    public int lineStoneCost = 10;
    public List<ShopTier> shopAreaTiers = defaultShopTiers();
    public boolean dailyOffer = true;
    public List<RewardEntry> rewardPool = defaultPool();
    public String webUrl = "";
    public String webToken = "";
    public int webIntervalSeconds = 30;
    public boolean webTerrain = true;
    public boolean webShowPositions = false;
    /** Server-Protokolle (logs/) nach so vielen Tagen löschen; 0 = nie. */
    public int logRetentionDays = 30;

    public int fireworkThreshold = 400;
    public double fireworkPercent = 3.0;

    public boolean goblinTimer = true;
    public boolean guideBook = true;

    /**
     * Returns the current shared object, which load() may swap; code that needs reloaded values
     * must call this again rather than keep an old reference.
     */
    public static GrenzlandConfig get() {
        return instance;
    }

    /**
     * Reads, repairs, stamps and rewrites, in that order; a missing file skips the read, so the
     * first start writes out a complete default grenzland.json.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("grenzland.json");
        // Eine vorhandene, aber nicht lesbare Datei wird nicht überschrieben; die bisherigen
        // Einstellungen bleiben bestehen, bis sie korrigiert und neu geladen wird.
        boolean unreadable = false;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file; the current instance is then kept and
                // written back, which restores a complete file.
                GrenzlandConfig loaded = GSON.fromJson(reader, GrenzlandConfig.class);
                if (loaded != null) {
                    // A missing or empty pool is refilled, and every file below version 4 gets the
                    // default pool even if it has entries, so custom rewards in such files are
                    // replaced.
                    if (loaded.rewardPool == null || loaded.rewardPool.isEmpty()
                            || loaded.configVersion < 4) {
                        loaded.rewardPool = defaultPool();
                    }
                    // For example, a version 2 file with wallRange 16 ends up with wallStyle
                    // "staub", wallRange 32 and split counts 7 and 20; a larger wallRange such as
                    // 48 survives Math.max.
                    if (loaded.configVersion < 3) {
                        loaded.wallStyle = "staub";
                        loaded.wallRange = Math.max(loaded.wallRange, 32);
                        loaded.splitMediumTo1x1 = 7;
                        loaded.splitLargeTo1x1 = 20;
                    }
                    // Files older than version 4 get the border display switched off to match the
                    // new default, even if it was enabled there.
                    if (loaded.configVersion < 4) {
                        loaded.clientBorder = false;
                    }
                    if (loaded.configVersion < 5) {
                        // Raises the fill limit to at least 16384 but keeps a larger value: 8000
                        // becomes 16384, while 50000 stays.
                        loaded.maxEnclosedFill = Math.max(loaded.maxEnclosedFill, 16384);
                    }
                    // Only null triggers defaults here, so an explicit empty tier list stays
                    // empty; for shopPrices below, an empty list is replaced as well.
                    if (loaded.shopAreaTiers == null) {
                        loaded.shopAreaTiers = defaultShopTiers();
                    }
                    if (loaded.shopPrices == null || loaded.shopPrices.isEmpty()) {
                        loaded.shopPrices = defaultShopPrices();
                    }
                    // The shared instance is replaced only after all repairs have been applied to
                    // the parsed object.
                    instance = loaded;
                }
            } catch (Exception e) {
                // Catches parse and I/O errors alike; the flag makes the method return before the
                // write below, so a broken file keeps the user's text to be fixed.
                unreadable = true;
                Grenzland.LOGGER.error(
                        "config/grenzland.json enthält einen Fehler (z.B. fehlendes Komma oder Anführungszeichen) – "
                        + "die Datei bleibt unverändert, bis dahin gelten die bisherigen Einstellungen bzw. Standardwerte. "
                        + "Bitte korrigieren und /grenzland reload eingeben. Fehler: {}", e.getMessage());
            }
        }
        if (unreadable) {
            return;
        }
        // Stamping before the write means the next load skips the migrations just applied; this
        // also runs when the file was missing, empty or unparsed as null.
        instance.configVersion = CURRENT_VERSION;
        // newBufferedWriter creates or truncates the file; a failure here is only logged, and the
        // in-memory instance stays in use.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(instance, writer);
        } catch (IOException e) {
            Grenzland.LOGGER.error("Konnte config/grenzland.json nicht schreiben", e);
        }
    }

    /**
     * Package-private; returns a new mutable list on each call, so each config object that
     * receives it owns its own list.
     */
    static List<ShopTier> defaultShopTiers() {
        List<ShopTier> tiers = new ArrayList<>();
        tiers.add(new ShopTier(150, -15));
        tiers.add(new ShopTier(250, -5));
        tiers.add(new ShopTier(1000, 0));
        tiers.add(new ShopTier(-1, 20));
        return tiers;
    }

    private static List<ShopCurrency> defaultShopPrices() {
        List<ShopCurrency> prices = new ArrayList<>();
        prices.add(new ShopCurrency("minecraft:diamond", 10, 35, 64));
        prices.add(new ShopCurrency("minecraft:emerald", 8, 28, 52));
        prices.add(new ShopCurrency("oraclium:ruby_ingot", 8, 28, 52));
        prices.add(new ShopCurrency("tegmoremetals:tenumbrum_ingot", 12, 42, 78));
        prices.add(new ShopCurrency("tegmoremetals:bloodstone", 16, 56, 104));
        prices.add(new ShopCurrency("tegmoremetals:cubic_zirconia", 20, 70, 128));
        prices.add(new ShopCurrency("betternether:cincinnasite", 24, 84, 154));
        return prices;
    }

    /**
     * Builds a new list on each call, since load() hands it to a loaded object; arguments are item
     * id, count and weight in that order.
     */
    private static List<RewardEntry> defaultPool() {
        List<RewardEntry> p = new ArrayList<>();
        p.add(new RewardEntry("minecraft:bread", 8, 10));
        p.add(new RewardEntry("minecraft:cooked_beef", 6, 6));
        p.add(new RewardEntry("minecraft:apple", 5, 8));
        p.add(new RewardEntry("minecraft:golden_apple", 1, 1));   // selten!
        p.add(new RewardEntry("minecraft:oak_log", 16, 10));
        p.add(new RewardEntry("minecraft:cobblestone", 32, 10));
        p.add(new RewardEntry("minecraft:dirt", 32, 8));
        p.add(new RewardEntry("minecraft:sand", 16, 8));
        p.add(new RewardEntry("minecraft:glass", 16, 6));
        p.add(new RewardEntry("minecraft:torch", 16, 10));
        p.add(new RewardEntry("minecraft:coal", 12, 10));
        p.add(new RewardEntry("minecraft:bone_meal", 12, 8));
        p.add(new RewardEntry("minecraft:oak_sapling", 3, 8));
        p.add(new RewardEntry("minecraft:wheat_seeds", 12, 8));
        p.add(new RewardEntry("minecraft:sugar_cane", 4, 6));
        p.add(new RewardEntry("minecraft:pumpkin_seeds", 4, 6));
        p.add(new RewardEntry("minecraft:string", 6, 8));
        p.add(new RewardEntry("minecraft:leather", 6, 6));
        p.add(new RewardEntry("minecraft:arrow", 16, 6));
        p.add(new RewardEntry("minecraft:water_bucket", 1, 6));
        p.add(new RewardEntry("minecraft:lava_bucket", 1, 3));
        p.add(new RewardEntry("minecraft:copper_ingot", 10, 8));
        p.add(new RewardEntry("minecraft:iron_ingot", 6, 6));
        p.add(new RewardEntry("minecraft:redstone", 12, 6));
        p.add(new RewardEntry("minecraft:lapis_lazuli", 8, 6));
        p.add(new RewardEntry("minecraft:gold_ingot", 4, 3));
        p.add(new RewardEntry("minecraft:obsidian", 4, 3));
        p.add(new RewardEntry("minecraft:emerald", 2, 2));
        p.add(new RewardEntry("minecraft:diamond", 1, 1));        // selten!
        p.add(new RewardEntry("minecraft:ender_pearl", 2, 3));
        p.add(new RewardEntry("minecraft:experience_bottle", 8, 3));
        p.add(new RewardEntry("minecraft:name_tag", 1, 2));
        p.add(new RewardEntry("minecraft:saddle", 1, 2));
        // Modpack-Items:
        p.add(new RewardEntry("create:andesite_alloy", 8, 8));
        p.add(new RewardEntry("create:shaft", 8, 8));
        p.add(new RewardEntry("create:cogwheel", 4, 6));
        p.add(new RewardEntry("create:raw_zinc", 6, 6));
        p.add(new RewardEntry("create:zinc_ingot", 4, 3));
        p.add(new RewardEntry("create:iron_sheet", 4, 3));
        p.add(new RewardEntry("ecologics:coconut_slice", 6, 6));
        p.add(new RewardEntry("oraclium:strawberry", 6, 6));
        p.add(new RewardEntry("oraclium:sandwich", 3, 3));
        p.add(new RewardEntry("naturalist:hide", 3, 3));
        p.add(new RewardEntry("oraclium:raw_azurite", 3, 3));
        p.add(new RewardEntry("tegmoremetals:raw_cubic_zirconia", 3, 3));
        p.add(new RewardEntry("tegmoremetals:raw_tenumbrum", 2, 2));
        p.add(new RewardEntry("oraclium:raw_ruby", 2, 1));
        p.add(new RewardEntry("oraclium:ruby_ingot", 1, 1));
        p.add(new RewardEntry("betternether:cincinnasite", 4, 3));
        p.add(new RewardEntry("eternalnether:withered_bone", 3, 3));
        p.add(new RewardEntry("waystones:return_scroll", 2, 2));
        p.add(new RewardEntry("waystones:warp_stone", 1, 1));
        p.add(new RewardEntry("goldkingdom:sun_shard", 2, 2));
        return p;
    }
}
