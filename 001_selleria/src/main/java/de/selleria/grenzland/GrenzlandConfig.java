/*
 * Holds the mod's settings as public fields on one shared instance that get() returns and load()
 * replaces. load() reads JSON from the Fabric config directory with Gson, upgrades older files
 * step by step according to their configVersion, and puts defaults back into missing or empty
 * lists. It then stamps the current version and writes the instance back, so the file on disk
 * always ends up complete. If the file cannot be parsed, the previous instance is kept and the
 * file is not touched. Until load() has run, get() returns the built-in defaults.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class GrenzlandConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts out as defaults so get() is usable before any load; load() only swaps it when parsing
     * yields a non-null object.
     */
    private static GrenzlandConfig instance = new GrenzlandConfig();
    /**
     * The migration steps in load() compare configVersion against 3, 4 and 5. Raising this number
     * therefore goes together with adding a matching step.
     */
    private static final int CURRENT_VERSION = 5;
    /**
     * The class has an implicit no-arg constructor, so Gson runs these initializers first. A file
     * without this key keeps 0, counts as the oldest version and receives every migration.
     */
    public int configVersion = 0;

    public int startRadius = 2;
    public int startDistanceMin = 300;
    public int startDistanceMax = 350;
    /**
     * Wrapping in ArrayList makes the default list mutable, which List.of alone would not be.
     */
    public List<Integer> startChoiceDistances = new ArrayList<>(List.of(400, 1000));

    public int mediumStoneEvery = 5;
    public int largeStoneEvery = 10;
    public boolean exemptCreative = true;

    public int wallRange = 24;
    /**
     * Files below version 4 are forced back to false during load().
     */
    public boolean clientBorder = false;  // bleibt AUS
    public String wallStyle = "staub";
    public int wallGlassInterval = 40;
    public int wallInterval = 10;

    public boolean levelUpReward = true;
    public boolean levelUpOnlyNewHighest = false;
    public int maxEnclosedFill = 10000;
    public boolean chestRewards = true;
    public List<ShopCurrency> shopPrices = defaultShopPrices();

    public int combineToMedium = 9;
    public int combineToLarge = 3;
    public int splitMediumTo1x1 = 7;
    public int splitLargeTo1x1 = 20;

    public int lineStoneLength = 10;
    public int lineStoneCost = 10;
    public int serverSaleEmeraldsPer1000 = 192;

    public List<ShopTier> shopAreaTiers = defaultShopTiers();

    public boolean dailyOffer = true;
    public List<RewardEntry> rewardPool = defaultPool();

    public String webUrl = "";
    public String webToken = "";
    public int webIntervalSeconds = 30;

    public boolean webTerrain = true;
    public boolean webShowPositions = false;

    public int logRetentionDays = 30;

    public int fireworkThreshold = 400;
    public double fireworkPercent = 3.0;

    public boolean goblinTimer = true;
	
	public boolean guideBook = true;          // Anleitungsbuch
	
	public boolean wheel = true;          // Glücksrad
	public int wheelHours = 24;           // Cooldown in Stunden
	public int wheelGoblinMinutes = 20;
	
	public boolean menuPack = true;       // eigenes Menüpaket
	public String menuPackUrl = "";       // Direktlink auf das Menüpaket
	public String menuPackSha1 = "";
	
	public String webPage = "/streamer";
	public String webApi = "/api/streamer";

	public List<String> serverAdmins = new ArrayList<>(List.of("ExampleAdmin"));
	public boolean autoOpServerAdmins = true;

	public int streamerSpacing = 1500;
	public int firstStreamerDistance = 750;
	public List<Integer> streamerDistances = new ArrayList<>(List.of(150, 400, 1000));
	public int streamerRingWidth = 50;
	public int noStreamerDistance = 2250;

    public double netherDays = 6.0;
    public boolean netherDashboard = true;
	public boolean netherChunkStart = true;
	
	public boolean events = true;
	public int eventIntervalMinutes = 60;       // mind. Pause zwischen Events
	public double eventChance = 0.25;           // Wahrscheinlichkeit je Check
	public int eventMinPlayers = 3;
	public int eventMaxDistance = 238;

	/**
	 * A LinkedHashMap keeps insertion order, so the written JSON lists the events in the order
	 * defaultEventWeights adds them.
	 */
	public Map<String, Integer> eventWeights = defaultEventWeights();

	/**
	 * The default weights add up to 100 (5+30+5+10+5+10+10+10+5+5+5). load() does not restore this
	 * map, so a file that sets it to null stays null.
	 */
	static Map<String, Integer> defaultEventWeights() {
        Map<String, Integer> w = new LinkedHashMap<>();
        w.put("raid", 5);
        w.put("npc", 30);
        w.put("goblin", 5);
        w.put("erde", 10);
        w.put("gluecksrad", 5);
        w.put("monsterwelle", 10);
        w.put("schatzkiste", 10);
        w.put("sternschnuppen", 10);
        w.put("wettrennen", 5);
        w.put("gluecksstunde", 5);
        w.put("grenzsteinregen", 5);
        return w;
    }
	public String eventNpc = "wanda";
	public int eventGoblinSeconds = 150;
	public int eventRaidWaves = 3;
	public int eventTreasureMinutes = 10;
	public int eventContestMinutes = 5;
	public int eventLuckyPercent = 20;
	public int eventLuckyMinutes = 60;

	/**
	 * Normalises the configured path. Null or blank falls back to "/streamer", a leading slash is
	 * added, and trailing slashes are stripped. For example " streamer// " becomes "streamer//",
	 * then "/streamer//", then "/streamer". A value made only of slashes ends up as an empty
	 * string.
	 */
	public String page() {
	    String p = (webPage == null || webPage.isBlank()) ? "/streamer" : webPage.trim();
	    if (!p.startsWith("/")) p = "/" + p;
	    return p.replaceAll("/+$", "");
	}

	/**
	 * Same normalisation as page() with "/api/streamer" as the fallback, so "api/x/" becomes
	 * "/api/x".
	 */
	public String api() {
	    String p = (webApi == null || webApi.isBlank()) ? "/api/streamer" : webApi.trim();
	    if (!p.startsWith("/")) p = "/" + p;
	    return p.replaceAll("/+$", "");
	}

    /**
     * These nested classes have no no-arg constructor, so Gson creates them without running one,
     * and fields missing from the JSON keep Java defaults. Because weight is a boxed Integer, an
     * entry without a weight is read as null rather than 0.
     */
    public static class RewardEntry {
        public String item;
        public int count;
        public Integer weight;
        public RewardEntry(String item, int count, int weight) { this.item = item; this.count = count; this.weight = weight; }
    }

    /**
     * In the default list, maxArea rises from tier to tier, and the last tier uses -1.
     */
    public static class ShopTier {
        public int maxArea;
        public int percent;
        public ShopTier(int maxArea, int percent) { this.maxArea = maxArea; this.percent = percent; }
    }

    /**
     * One entry per accepted item id, with a price for each of the three sizes.
     */
    public static class ShopCurrency {
        public String item; public int price1x1, price3x3, price5x5;
        public ShopCurrency(String item, int price1x1, int price3x3, int price5x5) { this.item = item; this.price1x1 = price1x1; this.price3x3 = price3x3; this.price5x5 = price5x5; }
    }

    /**
     * Callers that cache the returned object keep the old instance after a later load() replaces
     * it.
     */
    public static GrenzlandConfig get() { return instance; }

    /**
     * Call again to reload. Each successful call builds a new instance instead of updating the
     * current one.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("borderland_se.json");
		boolean unreadable = false;
        // When the file is missing, reading is skipped and the current instance is written out
        // below, which creates the file.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file. In that case the instance is kept and still
                // written back, which fills the file.
                GrenzlandConfig loaded = GSON.fromJson(reader, GrenzlandConfig.class);
                if (loaded != null) {
				    // Any file below version 4 loses its reward pool to the defaults, not only a
				    // null or empty one.
				    if (loaded.rewardPool == null || loaded.rewardPool.isEmpty() || loaded.configVersion < 4) {
					    loaded.rewardPool = defaultPool();
				    }
					
					// The version checks add up: a version-2 file runs the <3, <4 and <5 steps in
					// turn. Its wallRange of 24 becomes 32, while a higher value such as 40 is
					// kept.
					if (loaded.configVersion < 3) {
						loaded.wallStyle = "staub";
						loaded.wallRange = Math.max(loaded.wallRange, 32);
						loaded.splitMediumTo1x1 = 7;
						loaded.splitLargeTo1x1 = 20;
					}
					if (loaded.configVersion < 4) {
						loaded.clientBorder = false;
					}
					if (loaded.configVersion < 5) {
						// Only raises the limit. For example 5000 becomes 10000, while 20000 stays
						// as it is.
						loaded.maxEnclosedFill = Math.max(loaded.maxEnclosedFill, 10000);
					}
					// Only null is replaced here, so an empty tier list read from the file stays
					// empty, unlike shopPrices just below.
					if (loaded.shopAreaTiers == null) {
                        loaded.shopAreaTiers = defaultShopTiers();
                    }
					
					if (loaded.shopPrices == null || loaded.shopPrices.isEmpty()) loaded.shopPrices = defaultShopPrices();
                    instance = loaded;
                }
            } catch (Exception e) {
				unreadable = true;
				Grenzland.LOGGER.error("config/borderland_se.json enthält einen Fehler (z.B. fehlendes Komma oder Anführungszeichen) – die Datei bleibt unverändert, bis dahin gelten die bisherigen Einstellungen bzw. Standardwerte. Bitte korrigieren und /grenzland reload eingeben. Fehler: {}", e.getMessage());
            }
        }
		// Returning before the write keeps the broken file as the user wrote it, rather than
		// overwriting it with the old or default values.
		if (unreadable) return;
        // Stamping the version before saving means each migration runs only once; the next load()
        // sees 5 and skips them all.
        instance.configVersion = CURRENT_VERSION;
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(instance, writer);
        } catch (IOException e) {
            Grenzland.LOGGER.error("Konnte config/borderland_se.json nicht schreiben", e);
        }
    }
	
	/**
	 * Returns a new list on every call, so instances never share one mutable default.
	 */
	static List<ShopTier> defaultShopTiers() {
		List<ShopTier> tiers = new ArrayList<>();
		tiers.add(new ShopTier(150, -15));
		tiers.add(new ShopTier(250, -5));
		tiers.add(new ShopTier(1000, 0));
		tiers.add(new ShopTier(-1, 20));
		return tiers;
	}

    /**
     * Returns a new list on every call, so load() can assign it to a loaded instance without the
     * lists being shared.
     */
    private static List<ShopCurrency> defaultShopPrices() {
        List<ShopCurrency> prices = new ArrayList<>();
        prices.add(new ShopCurrency("minecraft:diamond",   10,  35,  64));
        prices.add(new ShopCurrency("minecraft:emerald",   8,   28,  52));
        prices.add(new ShopCurrency("oraclium:ruby_ingot", 8,   28,  52));
        prices.add(new ShopCurrency("tegmoremetals:tenumbrum_ingot", 12, 42, 78));
        prices.add(new ShopCurrency("tegmoremetals:bloodstone", 16,  56, 104));
        prices.add(new ShopCurrency("tegmoremetals:cubic_zirconia", 20, 70, 128));
        prices.add(new ShopCurrency("betternether:cincinnasite", 24, 84, 154));
        return prices;
    }

    /**
     * Returns a new list on every call. Each entry is item id, count, then weight.
     */
    private static List<RewardEntry> defaultPool() {
        List<RewardEntry> pool = new ArrayList<>();
        pool.add(new RewardEntry("minecraft:bread", 8, 10));
        pool.add(new RewardEntry("minecraft:cooked_beef", 6, 6));
        pool.add(new RewardEntry("minecraft:apple", 5, 8));
        pool.add(new RewardEntry("minecraft:golden_apple", 1, 1));
        pool.add(new RewardEntry("minecraft:oak_log", 16, 10));
        pool.add(new RewardEntry("minecraft:cobblestone", 32, 10));
        pool.add(new RewardEntry("minecraft:dirt", 32, 8));
        pool.add(new RewardEntry("minecraft:sand", 16, 8));
        pool.add(new RewardEntry("minecraft:glass", 16, 6));
        pool.add(new RewardEntry("minecraft:torch", 16, 10));
        pool.add(new RewardEntry("minecraft:coal", 12, 10));
        pool.add(new RewardEntry("minecraft:bone_meal", 12, 8));
        pool.add(new RewardEntry("minecraft:oak_sapling", 3, 8));
        pool.add(new RewardEntry("minecraft:wheat_seeds", 12, 8));
        pool.add(new RewardEntry("minecraft:sugar_cane", 4, 6));
        pool.add(new RewardEntry("minecraft:pumpkin_seeds", 4, 6));
        pool.add(new RewardEntry("minecraft:string", 6, 8));
        pool.add(new RewardEntry("minecraft:leather", 6, 6));
        pool.add(new RewardEntry("minecraft:arrow", 16, 6));
        pool.add(new RewardEntry("minecraft:water_bucket", 1, 6));
        pool.add(new RewardEntry("minecraft:lava_bucket", 1, 3));
        pool.add(new RewardEntry("minecraft:copper_ingot", 10, 8));
        pool.add(new RewardEntry("minecraft:iron_ingot", 6, 6));
        pool.add(new RewardEntry("minecraft:redstone", 12, 6));
        pool.add(new RewardEntry("minecraft:lapis_lazuli", 8, 6));
        pool.add(new RewardEntry("minecraft:gold_ingot", 4, 3));
        pool.add(new RewardEntry("minecraft:obsidian", 4, 3));
        pool.add(new RewardEntry("minecraft:emerald", 2, 2));
        pool.add(new RewardEntry("minecraft:diamond", 1, 1));
        pool.add(new RewardEntry("minecraft:ender_pearl", 2, 3));
        pool.add(new RewardEntry("minecraft:experience_bottle", 8, 3));
        pool.add(new RewardEntry("minecraft:name_tag", 1, 2));
        pool.add(new RewardEntry("minecraft:saddle", 1, 2));
        pool.add(new RewardEntry("create:andesite_alloy", 8, 8));
        pool.add(new RewardEntry("create:shaft", 8, 8));
        pool.add(new RewardEntry("create:cogwheel", 4, 6));
        pool.add(new RewardEntry("create:raw_zinc", 6, 6));
        pool.add(new RewardEntry("create:zinc_ingot", 4, 3));
        pool.add(new RewardEntry("create:iron_sheet", 4, 3));
        pool.add(new RewardEntry("ecologics:coconut_slice", 6, 6));
		pool.add(new RewardEntry("oraclium:strawberry", 6, 6));
		pool.add(new RewardEntry("oraclium:sandwich", 3, 3));
		pool.add(new RewardEntry("naturalist:hide", 3, 3));
		pool.add(new RewardEntry("oraclium:raw_azurite", 3, 3));
		pool.add(new RewardEntry("tegmoremetals:raw_cubic_zirconia", 3, 3));
		pool.add(new RewardEntry("tegmoremetals:raw_tenumbrum", 2, 2));
		pool.add(new RewardEntry("oraclium:raw_ruby", 2, 1));
		pool.add(new RewardEntry("oraclium:ruby_ingot", 1, 1));
		pool.add(new RewardEntry("betternether:cincinnasite", 4, 3));
		pool.add(new RewardEntry("eternalnether:withered_bone", 3, 3));
		pool.add(new RewardEntry("waystones:return_scroll", 2, 2));
		pool.add(new RewardEntry("waystones:warp_stone", 1, 1));
		pool.add(new RewardEntry("goldkingdom:sun_shard", 2, 2));
        return pool;
    }
}
