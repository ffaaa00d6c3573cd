/*
 * Stores land-sale data as world saved data and runs the whole selling flow around it. A seller
 * builds an in-memory Draft through chest menus (SaleMenu, BuyerMenu) and chat search.
 * computeParcel turns that draft into a set of packed column keys. sendOffer then stores it as an
 * Offer, or sellToServer releases the columns and pays emeralds against a per-player credit.
 * Buyers reach offers through commands, MarketMenu or OfferMenu; accept rechecks ownership, takes
 * the price items, reassigns the columns and pays the seller at once or through a Payout on the
 * next join. Drafts and searches live only in static maps, while offers, payouts, grants and
 * credit go through CODEC, so every change must call setDirty to be saved.
 */
package de.selleria.grenzland.border;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.ShopMenu;
import de.selleria.grenzland.web.WebBridge;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Der {@code /verkaufen}-Assistent und die Angebote, die danach warten.
 *
 * <p>Verkauft werden Blöcke, die der Verkäufer selbst freigeschaltet hat: an einen
 * bestimmten Spieler, an alle (Grundstücksmarkt) oder an den Server. Verkauft wird,
 * was am Stück liegt, ein abgesteckter Teil (zwei Ecken) oder eine Auswahl von der
 * Website.
 *
 * <p>Angebote an einen Spieler gelten 48 Stunden, Angebote im Markt 7 Tage.
 *
 * <h3>Gespeichert</h3>
 * Offene Angebote, wartende Bezahlungen für Verkäufer, die beim Kauf offline waren,
 * übernommene Rechte der Käufer und das Guthaben für Verkäufe an den Server.
 */
public final class LandSale extends SavedData {

    /**
     * Upper bound for the flood-fill in computeParcel. If the fill reaches this many columns and
     * still has neighbours queued, the draft gets a problem instead of a cut-off parcel.
     */
    public static final int MAX_PARCEL = 20_000;
    /** Größte Seitenlänge eines abgesteckten Rechtecks. */
    public static final int MAX_RECT_SIDE = 160;
    /**
     * Counted in sendOffer only after expired offers are purged, so an expired offer never blocks
     * a new one. With 5 open offers, the sixth is refused.
     */
    public static final int MAX_OFFERS_PER_SELLER = 5;
    /** Höchster erlaubter Preis: 36 volle Stacks. */
    public static final int MAX_PRICE = 9 * 64 * 4;
    /**
     * 2 × 24 × 60 × 60,000 = 172,800,000 ms, added to the creation time to get expires for offers
     * to one named buyer. MARKET_MS works the same way and gives 604,800,000 ms.
     */
    public static final long OFFER_MS = 2L * 24 * 60 * 60_000;

    /** Grundstücksmarkt: offene Angebote, die an alle gehen. */
    public static final long MARKET_MS = 7L * 24 * 60 * 60_000;

    /**
     * 120,000 ms: how long a Search entry stays valid after the search button is clicked.
     */
    private static final long SEARCH_TIMEOUT_MS = 120_000;
    /**
     * Alphabet for newId, which draws six characters from it. showOffer upper-cases typed ids, so
     * the letters here must stay upper case for lookups to match.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * One stored offer. columns holds packed keys from DimBorder.key, dim is the dimension key
     * string, seller and buyer are UUID strings, item is a registry id string and count the price
     * quantity. created and expires are wall-clock milliseconds.
     */
    public record Offer(String id, String seller, String buyer, String dim,
                        List<Long> columns, String item, int count,
                        long created, long expires) {

        /**
         * Every field is required on load, buyer included, so market offers are written with an
         * empty buyer string rather than left out.
         */
        static final Codec<Offer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Offer::id),
                Codec.STRING.fieldOf("seller").forGetter(Offer::seller),
                // Leer bei Angeboten im Grundstücksmarkt.
                Codec.STRING.fieldOf("buyer").forGetter(Offer::buyer),
                Codec.STRING.fieldOf("dim").forGetter(Offer::dim),
                Codec.LONG.listOf().fieldOf("columns").forGetter(Offer::columns),
                Codec.STRING.fieldOf("item").forGetter(Offer::item),
                Codec.INT.fieldOf("count").forGetter(Offer::count),
                Codec.LONG.fieldOf("created").forGetter(Offer::created),
                Codec.LONG.fieldOf("expires").forGetter(Offer::expires)
        ).apply(i, Offer::new));

        /** Steht das Angebot im Grundstücksmarkt, also jedem offen? */
        public boolean market() {
            // An empty buyer string is the only marker of a market offer; sendOffer writes ""
            // whenever the draft has no buyer.
            return buyer.isEmpty();
        }

        /** Darf dieser Spieler das Angebot annehmen? */
        boolean buyableBy(String player) {
            // The seller is always excluded, even from his own market offer. A named offer
            // otherwise needs an exact UUID-string match. Example: seller A with buyer "" means
            // anyone but A may buy.
            return !player.equals(seller) && (market() || buyer.equals(player));
        }
    }

    /** Bezahlung für einen Verkäufer, der beim Kauf offline war; wartet bis zum nächsten Login. */
    public record Payout(String player, String item, int count, String note) {

        /**
         * note is optional on load and defaults to an empty string, so records without it still
         * decode.
         */
        static final Codec<Payout> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("player").forGetter(Payout::player),
                Codec.STRING.fieldOf("item").forGetter(Payout::item),
                Codec.INT.fieldOf("count").forGetter(Payout::count),
                Codec.STRING.optionalFieldOf("note", "").forGetter(Payout::note)
        ).apply(i, Payout::new));
    }

    /**
     * Übernommene Rechte. Sie stammen aus einem gekauften Gebiet und gelten nur,
     * solange ihre Blöcke dem Käufer gehören.
     */
    public record Grant(String dim, String owner, List<Long> columns) {

        /**
         * columns lists the keys whose rights the buyer inherited; pruneGrants shrinks it as the
         * buyer loses those keys.
         */
        static final Codec<Grant> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Grant::dim),
                Codec.STRING.fieldOf("owner").forGetter(Grant::owner),
                Codec.LONG.listOf().fieldOf("columns").forGetter(Grant::columns)
        ).apply(i, Grant::new));
    }

    /**
     * Each getter copies the live collection, so the encoder sees a snapshot. All five fields are
     * optional: a missing section loads as empty, and a missing server_credit_ready loads as
     * false, which lets ensureCredit seed credit again.
     */
    public static final Codec<LandSale> CODEC = RecordCodecBuilder.create(i -> i.group(
            Offer.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(s -> List.copyOf(s.offers.values())),
            Payout.CODEC.listOf().optionalFieldOf("payouts", List.of()).forGetter(s -> List.copyOf(s.payouts)),
            Grant.CODEC.listOf().optionalFieldOf("grants", List.of()).forGetter(s -> List.copyOf(s.grants)),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("server_credit", Map.of())
                    .forGetter(s -> Map.copyOf(s.credit)),
            Codec.BOOL.optionalFieldOf("server_credit_ready", false).forGetter(s -> s.creditReady)
    ).apply(i, LandSale::new));

    /**
     * get() looks this type up in the overworld's data storage; LandSale::new builds an empty
     * instance when nothing is saved yet.
     */
    public static final SavedDataType<LandSale> TYPE = new SavedDataType<>(
            Grenzland.id("verkauf"), LandSale::new, CODEC,
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES);

    /**
     * Keyed by offer id. accept compares the stored instance by reference to detect that an offer
     * was replaced or removed.
     */
    private final Map<String, Offer> offers = new HashMap<>();
    /** Wie viele Smaragde der Server jedem Spieler für Land noch zahlt. */
    private final Map<String, Long> credit = new HashMap<>();
    /**
     * Set once the initial credit has been computed. It is persisted, so the seeding in
     * ensureCredit runs only once per world.
     */
    private boolean creditReady;
    /**
     * Pending payments for sellers who were offline at the sale; onJoin drains the entries that
     * name the joining player.
     */
    private final List<Payout> payouts = new ArrayList<>();
    private final List<Grant> grants = new ArrayList<>();

    public LandSale() {
    }

    /**
     * Used only by CODEC. It rebuilds the id map from the offer list, so if two saved offers share
     * an id, the later one wins.
     */
    private LandSale(List<Offer> offers, List<Payout> payouts, List<Grant> grants,
                     Map<String, Long> credit, boolean creditReady) {
        offers.forEach(o -> this.offers.put(o.id(), o));
        this.payouts.addAll(payouts);
        this.grants.addAll(grants);
        this.credit.putAll(credit);
        this.creditReady = creditReady;
    }

    // ───────────────────── Guthaben fürs Verkaufen an den Server ─────────────────────

    /**
     * Legt einmalig die Guthaben an: jeder Spieler bekommt den Wert des Landes,
     * das er schon besitzt.
     */
    private void ensureCredit(MinecraftServer server) {
        // With no positive server rate nothing is seeded and creditReady stays false, so seeding
        // happens on the first call after a rate is configured.
        if (creditReady || serverRate() <= 0) {
            return;
        }
        // Marked before counting, so even a world without owned land is seeded only once.
        creditReady = true;

        // Total owned columns per owner UUID string, summed over all non-shared dimensions before
        // pricing.
        Map<String, Integer> blocks = new HashMap<>();
        GrenzlandState.get(server).borders().forEach((dim, border) -> {
            // Land, das allen gehört, zählt nicht mit.
            if (BorderManager.isShared(dim)) {
                return;
            }
            border.ownerColumns().forEach((owner, keys) -> blocks.merge(owner, keys.length, Integer::sum));
        });
        // Pricing the per-owner total rounds only once. At a rate of 50 per 1000, 1,234 blocks
        // give round(61.7) = 62 emeralds, merged into any existing entry.
        blocks.forEach((owner, n) -> credit.merge(owner, (long) serverPrice(n), Long::sum));
        setDirty();
        Grenzland.LOGGER.info("Verkaufs-Guthaben angelegt: {} Spieler bekommen den Wert ihres vorhandenen Landes",
                blocks.size());
    }

    /** Wie viele Smaragde der Server diesem Spieler für Land noch zahlt. */
    public static long serverCredit(MinecraftServer server, UUID player) {
        // Reading credit seeds it first, so the value shown in menus and checked in sellToServer
        // already includes land owned before seeding.
        LandSale data = get(server);
        data.ensureCredit(server);
        // Negative stored credit is reported as zero.
        return Math.max(0, data.credit.getOrDefault(player.toString(), 0L));
    }

    /** Schreibt dem Spieler Guthaben für Verkäufe an den Server gut. */
    public static void addServerCredit(MinecraftServer server, UUID player, long emeralds) {
        // Zero or negative amounts are ignored, so this method can only raise credit.
        if (emeralds <= 0) {
            return;
        }
        LandSale data = get(server);
        // Erst das Startguthaben anlegen.
        data.ensureCredit(server);
        // merge adds to an existing balance or creates the entry.
        data.credit.merge(player.toString(), emeralds, Long::sum);
        data.setDirty();
    }

    /**
     * Inverse of serverPrice, used for display. Credit 62 at rate 50 gives 62 × 1000 / 50 = 1,240
     * blocks. The result is capped at Integer.MAX_VALUE and is 0 while server sales are off.
     */
    private static int maxServerBlocks(long credit) {
        int rate = serverRate();
        return rate <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, credit * 1000 / rate);
    }

    /** Guthaben als int für die Anzeige. */
    private static int creditInt(long credit) {
        // Clamps into 0 … Integer.MAX_VALUE before priceText, which takes only int counts.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, credit));
    }

    // ─────────────────────────── Spieler vergessen ───────────────────────────

    /** Löscht alles, was diesen Spieler im Handel betrifft, und gibt es als JSON zurück. */
    public JsonObject forgetPlayer(String player) {
        // Collects what was removed into one JSON object with the keys offers, payouts, grants and
        // server_credit. A key is missing only when its encoding fails or, for server_credit, when
        // the player had no credit.
        JsonObject old = new JsonObject();

        // Matches both sides of an offer. Market offers have an empty buyer, so they are removed
        // here only through the seller field.
        List<Offer> gone = offers.values().stream()
                .filter(o -> o.seller().equals(player) || o.buyer().equals(player)).toList();
        gone.forEach(o -> offers.remove(o.id()));
        List<Payout> paid = payouts.stream().filter(p -> p.player().equals(player)).toList();
        payouts.removeAll(paid);
        List<Grant> granted = grants.stream().filter(g -> g.owner().equals(player)).toList();
        grants.removeAll(granted);

        // remove returns null when the player never had credit, which leaves server_credit out of
        // the result.
        Long hadCredit = credit.remove(player);
        if (hadCredit != null) {
            old.addProperty("server_credit", hadCredit);
        }

        Offer.CODEC.listOf().encodeStart(JsonOps.INSTANCE, gone).result().ifPresent(j -> old.add("offers", j));
        Payout.CODEC.listOf().encodeStart(JsonOps.INSTANCE, paid).result().ifPresent(j -> old.add("payouts", j));
        Grant.CODEC.listOf().encodeStart(JsonOps.INSTANCE, granted).result().ifPresent(j -> old.add("grants", j));
        // Marked dirty even when nothing matched; the returned object then holds empty lists.
        setDirty();
        return old;
    }

    // ─────────────────── Rechte über gekauftes Land ───────────────────

    /**
     * Hat {@code owner} in {@code dim} übernommene Rechte für {@code area}?
     * Ja, wenn einer seiner übernommenen Blöcke ihm noch gehört und im selben
     * Gebiet liegt.
     */
    static boolean privileged(MinecraftServer server, String dim, String owner,
                              DimBorder border, DimBorder.Area area) {
        // Scans every grant linearly; only grants for this owner and dimension count.
        for (Grant g : get(server).grants) {
            if (!g.owner().equals(owner) || !g.dim().equals(dim)) {
                continue;
            }
            for (long k : g.columns()) {
                // One inherited column is enough to return true, if the owner still holds it and
                // it lies in the same area as area.sample().
                if (owner.equals(border.owner(k)) && border.sameArea(area.sample(), k)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ─────────────────────── Verwaltung & Zerfall ───────────────────────

    /** Enthält die Fläche ein 3×3-Quadrat? */
    private static boolean hasSquare(LongOpenHashSet cols) {
        // Treats each key as the lower-left corner of a 3×3 block and checks the nine keys x..x+2,
        // z..z+2. Any full square returns true, so a strip two columns wide never passes.
        int w = 3;
        for (long k : cols) {
            int x = DimBorder.keyX(k);
            int z = DimBorder.keyZ(k);
            boolean full = true;
            for (int dx = 0; dx < w && full; dx++) {
                for (int dz = 0; dz < w && full; dz++) {
                    // The "&& full" in both loop conditions stops at the first missing key.
                    full = cols.contains(DimBorder.key(x + dx, z + dz));
                }
            }
            if (full) {
                return true;
            }
        }
        return false;
    }

    /** Liegt ein Teil der Verkaufsfläche in einem Gebiet, in dem für den Verkäufer Rechte gelten? */
    private static boolean fromRightsArea(MinecraftServer server, String dim, DimBorder border,
                                          String seller, long[] cols) {
        // Area ids already checked, so AreaRights.rightsApply runs once per area instead of once
        // per column.
        Set<Integer> seen = new HashSet<>();
        for (long k : cols) {
            DimBorder.Area area = border.area(k);
            // Columns outside every area (area == null) are skipped.
            if (area != null && seen.add(area.id())
                    && AreaRights.rightsApply(server, dim, border, area, seller)) {
                return true;
            }
        }
        return false;
    }

    /** 0 = mindestens 3×3 · 1 = aus einem Gebiet mit Rechten · 2 = zu schmal, kein Recht. */
    private static int rightsStatus(MinecraftServer server, String dim, DimBorder border,
                                    String seller, long[] cols) {
        // Order matters. A parcel containing a 3×3 square returns 0 without consulting rights;
        // only narrower parcels fall through to the area test and get 1 or 2. accept passes rights
        // on to the buyer only for 1.
        return hasSquare(new LongOpenHashSet(cols)) ? 0
                : fromRightsArea(server, dim, border, seller, cols) ? 1 : 2;
    }

    public static LandSale get(MinecraftServer server) {
        // Always uses the overworld's storage, so one LandSale instance holds the data for all
        // dimensions.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Alle noch nicht abgelaufenen Angebote. */
    public List<Offer> openOffers() {
        // Filters by time without deleting anything; tick and sendOffer are what remove expired
        // entries.
        long now = System.currentTimeMillis();
        return offers.values().stream().filter(o -> o.expires() > now).toList();
    }

    // ───────────────────────────── Entwurf ─────────────────────────────

    /**
     * Der Entwurf des Verkäufers, von der Wahl des Käufers bis zum fertigen Angebot.
     * Lebt nur im Speicher, nicht auf der Platte.
     *
     * {@code buyer == null} heißt: Grundstücksmarkt, an alle – sofern nicht an den
     * Server verkauft wird.
     */
    private static final class Draft {
        /**
         * Null means either a market sale or a server sale; the server flag tells them apart.
         */
        UUID buyer;
        String buyerName;
        /** An den Server verkaufen statt an einen Spieler. */
        boolean server;
        /**
         * Dimension key string of the parcel. computeParcel overwrites it with the seller's
         * current dimension unless the selection came from the website.
         */
        String dim;
        /**
         * Set by the corner buttons only once both corners exist; computeParcel still checks both
         * corners for null.
         */
        boolean rect;
        /** Die Auswahl kommt von der Website; dafür gilt die Grenze von 160 × 160 nicht. */
        boolean web;
        /**
         * Raw keys received from the website; computeParcel keeps only those the seller owns.
         */
        long[] webCols = new long[0];
        /**
         * Stored block positions of the corners; only x and z are used.
         */
        BlockPos corner1;
        BlockPos corner2;
        /**
         * Start of the flood-fill in whole-piece mode; when it is null, computeParcel uses the
         * seller's current position.
         */
        BlockPos anchor;
        /**
         * Price item and quantity. The step buttons keep count within 1 … MAX_PRICE.
         */
        Item item = Items.DIAMOND;
        int count = 1;
        /** Die zuletzt berechneten Blöcke; vor dem Absenden wird neu gerechnet. */
        long[] parcel = new long[0];
        /**
         * Empty string means the last computeParcel succeeded. Any text blocks sending and is
         * shown to the seller.
         */
        String problem = "";
    }

    /**
     * Keyed by seller UUID. An entry outlives closing the menu and is removed only by sendOffer,
     * sellToServer, the discard button or clear.
     */
    private static final Map<UUID, Draft> DRAFTS = new ConcurrentHashMap<>();

    // ─────────────────────────── Suchfeld im Chat ───────────────────────────

    /**
     * Wer nach einem Item sucht, schreibt ganz normal in den Chat. Die Nachricht
     * wird abgefangen, damit nichts anderes sie sieht.
     *
     * <p>Der Eintrag gilt nur für die nächste Nachricht und höchstens zwei Minuten.
     */
    private record Search(long until) {
    }

    /**
     * Written by the search button and consumed in the chat callback, which hands its follow-up
     * work to the server through execute.
     */
    private static final Map<UUID, Search> SEARCHES = new ConcurrentHashMap<>();

    /**
     * Installs the chat hook that completes a search. Without it, the search button would close
     * the menu and the typed text would simply be posted to chat.
     */
    public static void register() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // remove makes the entry single-use. The next message consumes it even after it timed
            // out; in that case the message passes through normally.
            Search search = SEARCHES.remove(sender.getUUID());
            if (search == null || System.currentTimeMillis() > search.until()) {
                return true;
            }

            // Lower-cased with Locale.ROOT so items() can compare it with lower-cased ids and
            // names.
            String query = message.signedContent().trim().toLowerCase(Locale.ROOT);
            // Das Menü wird im Server-Thread wieder geöffnet.
            sender.level().getServer().execute(() -> {
                // Empty text or the word abbrechen returns to the main wizard page. Anything else
                // opens the item picker filtered by that text, starting at page 0.
                if (query.isEmpty() || query.equals("abbrechen")) {
                    reopen(sender, null, 0);
                } else {
                    reopen(sender, query, 0);
                }
            });
            // Returning false stops the message from being broadcast, so a search term never
            // reaches other players.
            return false;
        });
    }

    /** Vergisst alle Entwürfe und Suchen. */
    public static void clear() {
        // The static maps are not tied to a world, so this drops every draft in progress and every
        // pending search at once.
        DRAFTS.clear();
        SEARCHES.clear();
    }

    // ─────────────────────────── Markieren und abteilen ───────────────────────────

    /** Wem eine Kachel gehört, oder null, wenn sie zu keinem Gebiet zählt. */
    private static String owner(DimBorder border, long key) {
        // Checks contains first, so keys outside every area give null instead of whatever
        // border.owner returns for them.
        return border.contains(key) ? border.owner(key) : null;
    }

    /**
     * Rechnet das verkaufte Stück aus.
     *
     * <p>Ohne Ecken gehört alles dazu, was zusammenhängend dem Verkäufer gehört
     * (höchstens {@link #MAX_PARCEL} Blöcke). Mit zwei Ecken nur seine Blöcke im
     * Rechteck dazwischen (höchstens {@link #MAX_RECT_SIDE} × {@link #MAX_RECT_SIDE}).
     * Eine Auswahl von der Website behält nur die eigenen Blöcke. Der Startpunkt
     * darf nicht im Stück liegen.
     */
    private static void computeParcel(ServerPlayer seller, Draft d) {
        // Recomputes from scratch. parcel and problem are reset first, so after every early return
        // parcel is empty and problem explains why. Mode precedence is website, then rectangle
        // (only with both corners), then flood-fill from the anchor.
        ServerLevel level = seller.level();
        String me = seller.getUUID().toString();
        // Eine Website-Auswahl gehört zu der Dimension, für die sie gezeichnet wurde,
        // nicht zu der, in der der Spieler gerade steht.
        if (!d.web) {
            d.dim = BorderManager.dimKey(level);
        }
        // Website drafts look up the border by their stored dimension; in-world drafts use the
        // border of the level the seller stands in.
        DimBorder border = d.web ? GrenzlandState.get(level.getServer()).getBorder(d.dim)
                : BorderManager.get(level);
        d.problem = "";
        d.parcel = new long[0];

        if (border == null) {
            d.problem = "In dieser Dimension gibt es keine Gebiete.";
            return;
        }
        // Land in geteilten Dimensionen gehört allen und ist nicht verkäuflich.
        if (BorderManager.isShared(d.dim)) {
            d.problem = "Land im End gehört allen – das kannst du nicht verkaufen.";
            return;
        }

        LongArrayList out = new LongArrayList();
        if (d.web) {
            // Website keys are filtered one by one; keys the seller doesn't own are dropped
            // silently, without a problem message.
            for (long k : d.webCols) {
                if (me.equals(owner(border, k))) {
                    out.add(k);
                }
            }
        } else if (d.rect && d.corner1 != null && d.corner2 != null) {
            int x0 = Math.min(d.corner1.getX(), d.corner2.getX());
            int x1 = Math.max(d.corner1.getX(), d.corner2.getX());
            int z0 = Math.min(d.corner1.getZ(), d.corner2.getZ());
            int z1 = Math.max(d.corner1.getZ(), d.corner2.getZ());
            // Sides are inclusive. Corners at x = 0 and x = 160 span 161 columns and are rejected,
            // while 0 and 159 give exactly 160.
            if (x1 - x0 + 1 > MAX_RECT_SIDE || z1 - z0 + 1 > MAX_RECT_SIDE) {
                d.problem = "Der abgesteckte Teil ist zu groß (höchstens "
                        + MAX_RECT_SIDE + " × " + MAX_RECT_SIDE + ").";
                return;
            }
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    long k = DimBorder.key(x, z);
                    if (me.equals(owner(border, k))) {
                        out.add(k);
                    }
                }
            }
        } else {
            // The start column must belong to the seller, otherwise there is nothing to grow from
            // and the draft is refused.
            BlockPos at = d.anchor != null ? d.anchor : seller.blockPosition();
            long start = DimBorder.key(at.getX(), at.getZ());
            if (!me.equals(owner(border, start))) {
                d.problem = "Stell dich auf ein Stück, das du selbst freigeschaltet hast.";
                return;
            }
            // Breadth-first fill over the four side neighbours. seen holds every key ever looked
            // at, so each column is checked once, and only seller-owned columns enter the queue.
            LongOpenHashSet seen = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            queue.enqueue(start);
            seen.add(start);
            // Stops as soon as out reaches MAX_PARCEL, leaving any remaining neighbours in the
            // queue.
            while (!queue.isEmpty() && out.size() < MAX_PARCEL) {
                long k = queue.dequeueLong();
                out.add(k);
                int x = DimBorder.keyX(k);
                int z = DimBorder.keyZ(k);
                for (long n : new long[] {DimBorder.key(x + 1, z), DimBorder.key(x - 1, z),
                        DimBorder.key(x, z + 1), DimBorder.key(x, z - 1)}) {
                    // seen.add returns false for keys already visited, which skips their ownership
                    // lookup. Diagonal neighbours are never followed, so pieces that touch only at
                    // a corner stay separate.
                    if (seen.add(n) && me.equals(owner(border, n))) {
                        queue.enqueue(n);
                    }
                }
            }
            // A non-empty queue means the connected piece is larger than MAX_PARCEL. Exactly
            // 20,000 columns with nothing left to visit still passes.
            if (!queue.isEmpty()) {
                d.problem = "Dein Stück ist sehr groß – steck bitte einen Teil ab ("
                        + "höchstens " + MAX_PARCEL + " Blöcke).";
                return;
            }
        }

        // Reached in rectangle or website mode when no selected key belongs to the seller; a
        // flood-fill always contains its start.
        if (out.isEmpty()) {
            d.problem = "Im abgesteckten Bereich liegt kein Block, den du selbst freigeschaltet hast.";
            return;
        }
        // The seller's home for this dimension, taken from GrenzlandState; any parcel covering its
        // column is refused.
        BlockPos home = GrenzlandState.get(seller.level().getServer()).getHome(seller.getUUID(), d.dim);
        if (home != null && out.contains(DimBorder.key(home.getX(), home.getZ()))) {
            d.problem = "Dein Startpunkt liegt in diesem Stück – steck einen Teil ohne ihn ab.";
            return;
        }
        // Set only at the very end, so a parcel never appears together with a problem.
        d.parcel = out.toLongArray();
    }

    /** Eckkoordinaten eines Stücks für die Anzeige. */
    private static String bounds(long[] cols) {
        // Returns the bounding box, min x and z to max x and z, not the outline: an L-shaped
        // parcel reports its enclosing rectangle.
        if (cols.length == 0) {
            return "–";
        }
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (long k : cols) {
            int x = DimBorder.keyX(k);
            int z = DimBorder.keyZ(k);
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            z0 = Math.min(z0, z);
            z1 = Math.max(z1, z);
        }
        return x0 + " " + z0 + " bis " + x1 + " " + z1;
    }

    // ───────────────────────── Preise feststellen ─────────────────────────

    private static Component itemText(Item item) {
        // Display name of a default stack, returned as a component so clients can translate it;
        // itemName gives the plain string used for searching.
        return item.getDefaultInstance().getHoverName();
    }

    private static String itemName(Item item) {
        return item.getDefaultInstance().getHoverName().getString();
    }

    /** Preise immer mit Stapel-Angabe, damit niemand eine Zahl falsch liest. */
    public static MutableComponent priceText(Item item, int count) {
        // Example: a count of 130 for an item stacking to 64 renders as "130× <name> (= 2 Stacks +
        // 2)". Under one full stack the bracket is left out.
        MutableComponent text = Component.literal(count + "× ").append(itemText(item));
        String stacks = stacks(count, item.getDefaultMaxStackSize());
        return stacks.isEmpty() ? text : text.append(Component.literal(" (= " + stacks + ")"));
    }

    /** Ganze Stacks plus Rest, oder leer unter einem vollen Stack. */
    public static String stacks(int count, int max) {
        // Items that don't stack (max ≤ 1) and counts below one stack give an empty string.
        if (max <= 1 || count < max) {
            return "";
        }
        // For max 16 and count 20: full 1, rest 4, giving "1 Stack à 16 + 4". The "à" part appears
        // only when the stack size isn't 64.
        int full = count / max;
        int rest = count % max;
        String text = full + (full == 1 ? " Stack" : " Stacks")
                + (max != 64 ? " à " + max : "");
        return rest == 0 ? text : text + " + " + rest;
    }

    public static MutableComponent priceText(Offer offer) {
        return priceText(item(offer.item()), offer.count());
    }

    private static String remaining(Offer offer) {
        // Whole hours left, rounded down and never negative.
        long hours = Math.max(0, (offer.expires() - System.currentTimeMillis()) / 3_600_000);
        // From 48 hours on, days are rounded up: 50 hours give (50 + 23) / 24 = 3 days, while 47
        // hours show as "noch 47 Stunden".
        return hours >= 48 ? "noch " + ((hours + 23) / 24) + " Tage" : "noch " + hours + " Stunden";
    }

    private static Item item(String id) {
        // A malformed id gives air instead of throwing; a well-formed id is resolved by the
        // registry's getValue.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(key);
    }

    private static String itemId(Item item) {
        // Inverse of item(): the registry key as text, which is the form Offer and Payout store.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    // ─────────────────────────────── Website ───────────────────────────────

    /** Die Auswahl von der Website ist da – der Spieler klickt sich zum Preis durch. */
    public static void applyWebSelection(MinecraftServer server, UUID seller, UUID buyer,
                                         String buyerName, String dim, long[] columns) {
        // Handles a selection that arrived from the website. A draft is reused only if its buyer
        // is the same (both null counts as the same), which keeps price and corners.
        Draft d = DRAFTS.get(seller);
        // Ein Entwurf mit demselben Käufer behält seinen Preis.
        if (d == null || !Objects.equals(buyer, d.buyer)) {
            d = new Draft();
            d.buyer = buyer;
            d.buyerName = buyerName;
            DRAFTS.put(seller, d);
        }
        // Website mode replaces rectangle mode, and the dimension comes from the website instead
        // of from where the seller stands.
        d.web = true;
        d.rect = false;
        d.dim = dim;
        d.webCols = columns;

        // An offline seller keeps the updated draft in DRAFTS. Its parcel is computed later, when
        // /grundstueck or /verkaufen reopens it.
        ServerPlayer player = server.getPlayerList().getPlayer(seller);
        if (player == null) {
            return; // genau dafür gibt es /grundstueck
        }
        // Computes the parcel now so the arrival message can report its block count, or zero
        // together with the problem.
        computeParcel(player, d);
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.websale.arrived",  "✔ Deine Auswahl von der Website ist da: %s Blöcke.", d.parcel.length).withStyle(ChatFormatting.GREEN)
                .append(Component.literal("  "))
                .append(clickable(Component.translatableWithFallback("grenzland.websale.continue",  "[Verkauf fortsetzen]"), "/verkaufen", ChatFormatting.AQUA)));
        if (!d.problem.isEmpty()) {
            player.sendSystemMessage(Component.literal("⚠ " + d.problem).withStyle(ChatFormatting.RED));
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    // ─────────────────────────────── Assistent ───────────────────────────────

    /** An einen bestimmten Spieler oder, ohne Käufer, an alle. */
    public static void startSale(ServerPlayer seller, UUID buyer, String buyerName) {
        // Reuses the draft only for the same buyer, so switching buyers starts over with the
        // default price and no corners.
        Draft d = DRAFTS.get(seller.getUUID());
        if (d == null || !Objects.equals(buyer, d.buyer)) {
            d = new Draft();
            d.buyer = buyer;
            d.buyerName = buyerName;
            DRAFTS.put(seller.getUUID(), d);
        }
        // Clears server mode in case this draft was last used for a server sale.
        d.server = false;
        // In whole-piece mode the anchor moves to where the seller now stands, while a rectangle
        // keeps its corners. d.web is not touched here, so a website selection still takes
        // precedence in computeParcel.
        if (!d.rect) {
            d.anchor = seller.blockPosition();
        }
        computeParcel(seller, d);
        open(seller, d, false, null, 0);
    }

    /** Verkauf an den Server, sofern der Server dafür einen Preis festgelegt hat. */
    public static void startServerSale(ServerPlayer seller) {
        // Refused while the configured rate is zero or less, the same test BuyerMenu uses
        // (serverRate() > 0) to show its button.
        if (serverRate() <= 0) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.serversale.off",  "Auf diesem Server kann man kein Land an den Server verkaufen.").withStyle(ChatFormatting.RED));
            return;
        }
        Draft d = DRAFTS.get(seller.getUUID());
        if (d == null) {
            d = new Draft();
            DRAFTS.put(seller.getUUID(), d);
        }
        // Ein bisher gewählter Käufer spielt jetzt keine Rolle – derselbe Entwurf
        // (Stück, abgesteckter Teil) bleibt erhalten.
        d.buyer = null;
        d.buyerName = null;
        // Unlike startSale, this reuses an existing draft whatever its buyer was.
        d.server = true;
        // Without a rectangle or a website selection, the anchor follows the seller.
        if (!d.rect && !d.web) {
            d.anchor = seller.blockPosition();
        }
        computeParcel(seller, d);
        open(seller, d, false, null, 0);
    }

    private static int serverRate() {
        // Negative configured values count as 0, which turns server sales off wherever the rate is
        // checked.
        return Math.max(0, GrenzlandConfig.get().serverSaleEmeraldsPer1000);
    }

    /** Preis in Smaragden, anteilig zum Satz pro 1000 Blöcke, gerundet. */
    public static int serverPrice(int blocks) {
        // Rounded to the nearest emerald. At 50 per 1000, 9 blocks give round(0.45) = 0 and 10
        // blocks give round(0.5) = 1; sellToServer refuses parcels priced below 1.
        return (int) Math.round(blocks * (double) serverRate() / 1000.0);
    }

    /** Suche abgeschlossen – den Assistenten wieder einblenden. */
    private static void reopen(ServerPlayer seller, String query, int page) {
        // Does nothing if the draft has vanished meanwhile (sent, discarded or cleared). A
        // non-null query reopens the picker; null reopens the main page.
        Draft d = DRAFTS.get(seller.getUUID());
        if (d != null) {
            open(seller, d, query != null, query, page);
        }
    }

    /**
     * Each call builds a fresh SaleMenu bound to the same Draft object, so changes made in one
     * menu carry into the next. The title checks server, then market, then named buyer, matching
     * the buyer logic in fillMain.
     */
    private static void open(ServerPlayer seller, Draft d, boolean picking, String query, int page) {
        seller.openMenu(new SimpleMenuProvider((id, inv, p) ->
                new SaleMenu(id, inv, seller, d, picking, query, page),
                d.server
                        ? Component.translatableWithFallback("grenzland.serversale.title",  "Grundstück an den Server verkaufen")
                        : d.buyer == null
                        ? Component.translatableWithFallback("grenzland.market.sale_title",  "Grundstück verkaufen – an alle")
                        : Component.translatableWithFallback("grenzland.sale.title",  "Grundstück an %s verkaufen", d.buyerName)));
    }

    // ─────────────────────────────── Vorschau ───────────────────────────────

    private static final DustParticleOptions OUTLINE = new DustParticleOptions(0x3DFF7A, 1.6f);
    /**
     * Colours are packed RGB ints and the second argument is the particle scale, so corner markers
     * are drawn larger than outline points.
     */
    private static final DustParticleOptions CORNER = new DustParticleOptions(0xFFD21F, 2.4f);

    /** Nur an den Rändern des Stücks im Umkreis von 24 Blöcken, höchstens gut 300 Punkte. */
    static void drawPreview(ServerPlayer player) {
        // Draws only the player's own draft, and only while the player is in the draft's
        // dimension.
        Draft d = DRAFTS.get(player.getUUID());
        if (d == null || !BorderManager.dimKey(player.level()).equals(d.dim)) {
            return;
        }
        ServerLevel level = player.level();
        int px = net.minecraft.util.Mth.floor(player.getX());
        int py = net.minecraft.util.Mth.floor(player.getY());
        int pz = net.minecraft.util.Mth.floor(player.getZ());
        // Hash set for constant-time neighbour tests, since d.parcel itself is a plain array.
        LongOpenHashSet set = new LongOpenHashSet(d.parcel);

        int sent = 0;
        for (long k : d.parcel) {
            int x = DimBorder.keyX(k);
            int z = DimBorder.keyZ(k);
            // A square window of 24 columns on each axis around the player, not a circle.
            if (Math.abs(x - px) > 24 || Math.abs(z - pz) > 24) {
                continue;
            }
            for (int[] s : new int[][] {{0, -1}, {0, 1}, {-1, 0}, {1, 0}}) {
                // A side is drawn only where the neighbour isn't part of the parcel, so inner
                // edges get no particles.
                if (set.contains(DimBorder.key(x + s[0], z + s[1]))) {
                    continue;
                }
                // Ein Punkt auf jeder Außenkante des Stücks.
                double y = BorderVisuals.floorAt(level, x, z, py) + 0.15;
                // Midpoint of the shared edge: for key x = 10 and side (1, 0), ex = 10 + 0.5 + 0.5
                // = 11.0, the boundary between columns 10 and 11.
                double ex = x + 0.5 + s[0] * 0.5;
                double ez = z + 0.5 + s[1] * 0.5;
                level.sendParticles(player, OUTLINE, true, true, ex, y, ez, 1, 0.0, 0, 0, 0.0);
                // Stops after the 301st point; corner markers are then skipped for this call.
                if (++sent > 300) {
                    return;
                }
            }
        }
        // Corners are marked only in rectangle mode, even if one corner is already set.
        for (BlockPos c : new BlockPos[] {d.corner1, d.corner2}) {
            if (c != null && d.rect) {
                level.sendParticles(player, CORNER, true, true, c.getX() + 0.5,
                        BorderVisuals.floorAt(level, c.getX(), c.getZ(), py) + 0.6,
                        c.getZ() + 0.5, 3, 0.1, 0.4, 0.1, 0.0);
            }
        }
    }

    // ───────────────────────────── Angebot senden ─────────────────────────────

    private static String newId(LandSale data) {
        // Up to 50 random six-character attempts, each checked against existing offer ids.
        java.security.SecureRandom rnd = new java.security.SecureRandom();
        for (int t = 0; t < 50; t++) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                b.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
            }
            if (!data.offers.containsKey(b.toString())) {
                return b.toString();
            }
        }
        // Reached only if all 50 attempts collide; the exception propagates out of sendOffer.
        throw new IllegalStateException("Keine freie Angebotsnummer");
    }

    /**
     * Returns true only when an offer was stored, and the menu closes only then. The parcel is
     * recomputed here because the land may have changed since the menu was drawn.
     */
    private static boolean sendOffer(ServerPlayer seller, Draft d) {
        computeParcel(seller, d);
        if (!d.problem.isEmpty()) {
            seller.sendSystemMessage(Component.literal(d.problem).withStyle(ChatFormatting.RED));
            return false;
        }
        MinecraftServer server = seller.level().getServer();
        LandSale data = get(server);
        long now = System.currentTimeMillis();
        // Expired offers are deleted before counting and before the overlap check, so they neither
        // count against the limit nor block their columns.
        data.offers.values().removeIf(o -> o.expires() <= now);

        // Counts all of this seller's offers, market and named together.
        long mine = data.offers.values().stream()
                .filter(o -> o.seller().equals(seller.getUUID().toString())).count();
        if (mine >= MAX_OFFERS_PER_SELLER) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.too_many",  "Du hast schon %s offene Angebote – zieh eins zurück (/angebote) oder warte, bis sie ablaufen.", MAX_OFFERS_PER_SELLER).withStyle(ChatFormatting.RED));
            return false;
        }

        // Keine zwei Angebote auf denselben Blöcken – sonst gewinnt, wer zuerst
        // annimmt, und der andere erlebt eine böse Überraschung.
        LongOpenHashSet cols = new LongOpenHashSet(d.parcel);
        // Compares only the seller's own offers in the same dimension; a single shared column is
        // enough to refuse.
        for (Offer o : data.offers.values()) {
            if (o.seller().equals(seller.getUUID().toString()) && o.dim().equals(d.dim)
                    && o.columns().stream().anyMatch(cols::contains)) {
                seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.overlap",  "Ein Teil davon steckt schon im Angebot %s – zieh das zuerst zurück.", o.id()).withStyle(ChatFormatting.RED));
                return false;
            }
        }

        // Boxed copy, because Offer and its codec hold a List<Long>.
        List<Long> list = new ArrayList<>(d.parcel.length);
        for (long k : d.parcel) {
            list.add(k);
        }
        // No buyer means a market offer, with an empty buyer string and the longer MARKET_MS
        // lifetime.
        boolean market = d.buyer == null;
        Offer offer = new Offer(newId(data), seller.getUUID().toString(),
                market ? "" : d.buyer.toString(), d.dim, list,
                itemId(d.item), d.count, now, now + (market ? MARKET_MS : OFFER_MS));
        data.offers.put(offer.id(), offer);
        data.setDirty();
        // The draft is used up; the next /verkaufen starts again with the buyer menu.
        DRAFTS.remove(seller.getUUID());

        if (market) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.market.sent",  "✔ Dein Grundstück steht jetzt im Grundstücksmarkt (/shop → Grundstücke): Angebot %s, %s Blöcke für %s. Es gilt 7 Tage.", offer.id(), list.size(), priceText(d.item, d.count)).withStyle(ChatFormatting.GREEN)
                    .append(Component.literal("  ")).append(mapLink(offer)));
        } else {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale3.sent",  "✔ Angebot %s an %s geschickt: %s Blöcke für %s. Es gilt 48 Stunden.", offer.id(), d.buyerName, list.size(), priceText(d.item, d.count)).withStyle(ChatFormatting.GREEN));
            // An offline buyer gets no message now; onJoin announces the offer at the next login.
            ServerPlayer buyer = server.getPlayerList().getPlayer(d.buyer);
            if (buyer != null) {
                notifyBuyer(buyer, offer, seller.getName().getString());
            }
        }
        // Called after each change to offers so the website data can be refreshed.
        WebBridge.requestPush();
        return true;
    }

    private static MutableComponent mapLink(Offer offer) {
        // The hover text repeats the URL the link opens.
        String url = mapUrl(offer);
        return Component.translatableWithFallback("grenzland.market.map_link",  "[Auf der Karte]").withStyle(s -> s
                .withColor(ChatFormatting.AQUA).withBold(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    // ──────────────────────────── An den Server verkaufen ────────────────────────────

    /**
     * Verkauft an den Server: die Blöcke werden wieder gesperrt, der Verkäufer
     * bekommt Smaragde, höchstens so viele, wie sein Guthaben beim Server hergibt.
     */
    private static boolean sellToServer(ServerPlayer seller, Draft d) {
        // Checks run in this order: recompute, overlap with the seller's own offers, minimum price
        // of one emerald, then credit. Any failure messages the seller and returns false, leaving
        // land and credit unchanged.
        computeParcel(seller, d);
        if (!d.problem.isEmpty()) {
            seller.sendSystemMessage(Component.literal(d.problem).withStyle(ChatFormatting.RED));
            return false;
        }
        MinecraftServer server = seller.level().getServer();
        LandSale data = get(server);
        String me = seller.getUUID().toString();

        LongOpenHashSet cols = new LongOpenHashSet(d.parcel);
        for (Offer o : data.offers.values()) {
            if (o.seller().equals(me) && o.dim().equals(d.dim)
                    && o.columns().stream().anyMatch(cols::contains)) {
                seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.overlap",  "Ein Teil davon steckt schon im Angebot %s – zieh das zuerst zurück.", o.id()).withStyle(ChatFormatting.RED));
                return false;
            }
        }

        if (serverPrice(d.parcel.length) < 1) {
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.serversale.too_small",  "Das Stück ist zu klein – dafür gibt es noch keinen Smaragd.").withStyle(ChatFormatting.RED));
            return false;
        }

        // Der Server zahlt höchstens das vorhandene Guthaben aus.
        long have = serverCredit(server, seller.getUUID());
        // Checked against the planned parcel size; the payment further down uses the number of
        // columns actually removed.
        if (serverPrice(d.parcel.length) > have) {
            seller.sendSystemMessage(creditLow(have).withStyle(ChatFormatting.RED));
            return false;
        }

        // Erst das Land sperren, dann zahlen.
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder(d.dim);
        // Anchors are moved while the columns still belong to the seller, because the search in
        // moveAnchors walks seller-owned neighbours; after removeColumns that path would be gone.
        moveAnchors(server, border, me, d.dim, cols);
        // Returns how many columns were actually released from this seller.
        int removed = border.removeColumns(d.parcel, me);
        state.setDirty();
        // Grants of all players are pruned, since the whole list is rechecked against current
        // ownership.
        pruneGrants(data, state);
        data.setDirty();

        // Priced from removed, so if fewer columns were released than planned, the seller is paid
        // and charged less.
        int emeralds = serverPrice(removed);
        // Credit drops by exactly the number of emeralds paid out.
        data.credit.merge(me, (long) -emeralds, Long::sum);
        data.setDirty();
        // give splits the payment into stack-sized pieces.
        give(seller, Items.EMERALD, emeralds);

        DRAFTS.remove(seller.getUUID());
        seller.sendSystemMessage(Component.translatableWithFallback("grenzland.serversale.done",  "💰 An den Server verkauft: %s Blöcke – du bekommst %s. Das Land ist jetzt wieder gesperrt.", removed, priceText(Items.EMERALD, emeralds)).withStyle(ChatFormatting.GREEN));
        seller.level().playSound(null, seller.getX(), seller.getY(), seller.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.1f);
        Grenzland.LOGGER.info("An den Server verkauft: {} Blöcke in {} von {} für {} Smaragde",
                removed, d.dim, seller.getName().getString(), emeralds);
        WebBridge.requestPush();
        return true;
    }

    /**
     * Shows the current credit and, through maxServerBlocks, how many blocks it covers.
     */
    private static MutableComponent creditLow(long have) {
        return Component.translatableWithFallback("grenzland.serversale.credit_low",  "Der Server zahlt dir nur so viel zurück, wie du im /shop für Grenzsteine bezahlt hast. Dein Guthaben: %s – das reicht für %s Blöcke.", priceText(Items.EMERALD, creditInt(have)), maxServerBlocks(have));
    }

    private static MutableComponent clickable(Component text, String command, ChatFormatting color) {
        // Copies the text so the caller's component isn't restyled. Clicking runs the command, and
        // hovering shows it.
        return text.copy().withStyle(s -> s.withColor(color).withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    private static void notifyBuyer(ServerPlayer buyer, Offer offer, String sellerName) {
        // The clickable part runs /angebot with the offer id, which opens OfferMenu through
        // showOffer.
        buyer.sendSystemMessage(Component.translatableWithFallback("grenzland.sale3.incoming",  "🏷 %s bietet dir ein Grundstück an: %s Blöcke für %s.", sellerName, offer.columns().size(), priceText(offer)).withStyle(ChatFormatting.GOLD)
                .append(Component.literal("  "))
                .append(clickable(Component.translatableWithFallback("grenzland.sale.view",  "[Angebot ansehen]"), "/angebot " + offer.id(), ChatFormatting.AQUA)));
        buyer.level().playSound(null, buyer.getX(), buyer.getY(), buyer.getZ(),
                SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    private static String mapUrl(Offer offer) {
        // Falls back to a built-in base when webUrl is unset or blank.
        String base = GrenzlandConfig.get().webUrl == null || GrenzlandConfig.get().webUrl.isBlank()
                ? "https://landkarte.example" : GrenzlandConfig.get().webUrl;
        // Trailing slashes of the base are stripped before page() is appended, and the offer id
        // goes into the parzelle query parameter.
        return base.replaceAll("/+$", "") + GrenzlandConfig.get().page() + "?parzelle=" + offer.id();
    }

    // ─────────────────────────────── Handel ───────────────────────────────

    private static int countItems(Player player, Item item) {
        // Sums the stack counts of matching items over all slots of the player's inventory
        // container.
        int n = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    private static void removeItems(Player player, Item item, int count) {
        Inventory inv = player.getInventory();
        // Takes from slots in index order until count reaches 0. If the inventory held less, the
        // rest is simply not removed, so callers check countItems first.
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int take = Math.min(count, s.getCount());
                s.shrink(take);
                count -= take;
            }
        }
        inv.setChanged();
    }

    private static void give(ServerPlayer player, Item item, int count) {
        // Splits into stacks of at most the item's maximum size (at least 1): 130 emeralds become
        // 64, 64 and 2.
        int max = Math.max(1, item.getDefaultMaxStackSize());
        while (count > 0) {
            int n = Math.min(max, count);
            // placeItemBackInInventory adds what fits and drops the rest near the player, so
            // payment doesn't depend on free slots.
            player.getInventory().placeItemBackInInventory(new ItemStack(item, n));
            count -= n;
        }
    }

    private static void accept(ServerPlayer buyer, Offer offer) {
        // Steps run in a fixed order: validate the offer, recheck ownership, check and take
        // payment, compute inheritance and move anchors while the seller still owns the land,
        // transfer ownership, then settle grants and pay the seller.
        MinecraftServer server = buyer.level().getServer();
        // The check below compares the stored instance by reference. An OfferMenu opened on an
        // offer that has since been removed, replaced or bought by someone else therefore fails
        // there.
        LandSale data = get(server);

        // Steht das Angebot noch da? Zwei Käufer, ein Stück.
        if (data.offers.get(offer.id()) != offer
                || offer.expires() <= System.currentTimeMillis()
                || !offer.buyableBy(buyer.getUUID().toString())) {
            buyer.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.gone",  "Dieses Angebot gibt es nicht mehr.").withStyle(ChatFormatting.RED));
            return;
        }
        GrenzlandState state = GrenzlandState.get(server);
        // Every column must still belong to the seller. One changed column deletes the offer for
        // everyone, not just for this buyer.
        DimBorder border = state.getBorder(offer.dim());
        // Hat sich das Land zwischenzeitlich verändert, ist das Angebot ungültig.
        if (border == null || offer.columns().stream().anyMatch(k -> !offer.seller().equals(owner(border, k)))) {
            data.offers.remove(offer.id());
            data.setDirty();
            buyer.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.changed",  "Das Grundstück hat sich inzwischen verändert – das Angebot ist ungültig.").withStyle(ChatFormatting.RED));
            return;
        }

        Item price = item(offer.item());
        // Rechecked here because the Kaufen button reflects the inventory at the moment the menu
        // was drawn.
        if (countItems(buyer, price) < offer.count()) {
            buyer.sendSystemMessage(Component.translatableWithFallback("grenzland.sale3.missing",  "Dir fehlen noch Items: Du brauchst %s.", priceText(offer)).withStyle(ChatFormatting.RED));
            return;
        }

        // Erst bezahlen, dann Besitz zuweisen.
        removeItems(buyer, price, offer.count());

        // Payment has been taken by now, before any ownership changes.
        String buyerId = buyer.getUUID().toString();
        // Primitive copy for rightsStatus, and a set of the same keys for moveAnchors.
        long[] cols = offer.columns().stream().mapToLong(Long::longValue).toArray();
        LongOpenHashSet sold = new LongOpenHashSet(cols);

        // Schmaler als 3×3, aber aus einem Gebiet mit Rechten: der Käufer übernimmt
        // die Rechte. Geprüft wird, solange das Land noch dem Verkäufer gehört.
        boolean inherit = rightsStatus(server, offer.dim(), border, offer.seller(), cols) == 1;

        // Anker von Verkäufer-Gebieten auf dem verkauften Land wandern auf sein übriges Land.
        moveAnchors(server, border, offer.seller(), offer.dim(), sold);

        // Direct owner change per column: the buyer gets exactly the offer's columns.
        for (long k : cols) {
            border.setOwner(k, buyerId);
        }
        // GrenzlandState is separate saved data and needs its own dirty mark.
        state.setDirty();

        if (inherit) {
            // Records the sold columns as an inherited-rights grant for the buyer in this
            // dimension; privileged reads it later.
            data.grants.add(new Grant(offer.dim(), buyerId, List.copyOf(offer.columns())));
        }
        // Also trims grants whose columns changed hands in this sale, such as one the seller held
        // on the land just sold.
        pruneGrants(data, state);

        // Removed only now, after everything has succeeded. The earlier returns left the offer in
        // place, except when ownership had changed.
        data.offers.remove(offer.id());
        String sellerName = state.playerName(offer.seller());
        // Seller ids are UUID strings written by sendOffer, so UUID.fromString accepts them.
        ServerPlayer seller = server.getPlayerList().getPlayer(UUID.fromString(offer.seller()));
        if (seller != null) {
            give(seller, price, offer.count());
            seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale3.sold",  "💰 %s hat dein Grundstück (%s Blöcke) gekauft – du hast %s bekommen.", buyer.getName().getString(), offer.columns().size(), priceText(offer)).withStyle(ChatFormatting.GREEN));
        } else {
            // An offline seller gets a Payout with a German note; onJoin hands over the items and
            // prints the note.
            data.payouts.add(new Payout(offer.seller(), offer.item(), offer.count(),
                    buyer.getName().getString() + " hat dein Grundstück (" + offer.columns().size() + " Blöcke) gekauft"));
        }
        data.setDirty();

        buyer.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.bought",  "🏡 Gekauft! Die %s Blöcke von %s gehören jetzt dir.", offer.columns().size(), sellerName).withStyle(ChatFormatting.GREEN));
        buyer.level().playSound(null, buyer.getX(), buyer.getY(), buyer.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.1f);

        Grenzland.LOGGER.info("Grundstück verkauft: {} Blöcke in {} von {} an {} für {}x {}",
                offer.columns().size(), offer.dim(), sellerName, buyer.getName().getString(),
                offer.count(), offer.item());
        WebBridge.requestPush();
    }

    /**
     * Liegt der Anker eines Gebiets auf verkauftem Land, wandert er zum nächsten
     * eigenen Block, der nicht mitverkauft wird.
     */
    private static void moveAnchors(MinecraftServer server, DimBorder border, String sellerId,
                                    String dim, LongOpenHashSet sold) {
        // For each of the seller's area settings in this dimension whose anchor lies in sold, runs
        // a breadth-first search from the anchor through seller-owned columns. The anchor moves to
        // the first reached column that is not being sold.
        AreaRights rights = AreaRights.get(server);
        UUID seller = UUID.fromString(sellerId);
        for (AreaRights.AreaSetting area : rights.profile(seller).areaSettings()) {
            // Areas whose anchor stays on unsold land are left alone.
            if (!area.dim.equals(dim) || !sold.contains(area.anchor())) {
                continue;
            }
            LongOpenHashSet seen = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            queue.enqueue(area.anchor());
            seen.add(area.anchor());
            while (!queue.isEmpty()) {
                long k = queue.dequeueLong();
                // The first unsold column dequeued is the nearest one in side-steps. If the search
                // runs out without one, the anchor stays where it is.
                if (!sold.contains(k)) {
                    rights.moveAnchor(seller, dim, area.anchor(), k);
                    break;
                }
                int x = DimBorder.keyX(k);
                int z = DimBorder.keyZ(k);
                for (long n : new long[] {DimBorder.key(x + 1, z), DimBorder.key(x - 1, z),
                        DimBorder.key(x, z + 1), DimBorder.key(x, z - 1)}) {
                    // The search crosses only seller-owned columns, so it must run before
                    // ownership changes.
                    if (seen.add(n) && sellerId.equals(owner(border, n))) {
                        queue.enqueue(n);
                    }
                }
            }
        }
    }

    /**
     * Übernommene Rechte behalten nur die Blöcke, die dem Käufer noch gehören;
     * leer gewordene fallen weg.
     */
    private static void pruneGrants(LandSale data, GrenzlandState state) {
        // Rebuilds the grant list. Grants in dimensions without a border are dropped, the rest
        // keep only the columns their owner still holds, and grants left empty disappear.
        List<Grant> kept = new ArrayList<>();
        for (Grant g : data.grants) {
            DimBorder border = state.getBorder(g.dim());
            if (border == null) {
                continue;
            }
            List<Long> still = g.columns().stream().filter(k -> g.owner().equals(owner(border, k))).toList();
            if (!still.isEmpty()) {
                // An unchanged grant keeps its instance; a shrunk one is replaced by a new record
                // with the remaining columns.
                kept.add(still.size() == g.columns().size() ? g : new Grant(g.dim(), g.owner(), still));
            }
        }
        // Callers mark data dirty afterwards; this method does not.
        data.grants.clear();
        data.grants.addAll(kept);
    }

    // ─────────────────────────────── Login ───────────────────────────────

    /** Wartende Bezahlungen auszahlen und offene Angebote an den Spieler melden. */
    public static void onJoin(ServerPlayer player) {
        // Payouts are handed out and deleted in the same call, so each is paid exactly once.
        LandSale data = get(player.level().getServer());
        String id = player.getUUID().toString();
        // A snapshot list, so the removeAll afterwards removes exactly the entries just paid.
        List<Payout> mine = data.payouts.stream().filter(p -> p.player().equals(id)).toList();
        if (!mine.isEmpty()) {
            for (Payout p : mine) {
                give(player, item(p.item()), p.count());
                player.sendSystemMessage(Component.literal("💰 " + p.note() + " – du bekommst ")
                        .append(priceText(item(p.item()), p.count())).append(".")
                        .withStyle(ChatFormatting.GREEN));
            }
            data.payouts.removeAll(mine);
            data.setDirty();
        }

        // Offene Angebote an diesen Spieler erneut melden.
        long now = System.currentTimeMillis();
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        // Market offers are not announced; only unexpired offers that name this player are.
        for (Offer o : data.offers.values()) {
            if (!o.market() && o.buyer().equals(id) && o.expires() > now) {
                notifyBuyer(player, o, state.playerName(o.seller()));
            }
        }
    }

    /** Entfernt abgelaufene Angebote. */
    public static void tick(MinecraftServer server) {
        // Deletes expired offers. Dirty marking and the website push happen only when removeIf
        // actually removed something.
        LandSale data = get(server);
        long now = System.currentTimeMillis();
        if (data.offers.values().removeIf(o -> o.expires() <= now)) {
            data.setDirty();
            WebBridge.requestPush();
        }
    }

    // ──────────────────────────────── Befehle ────────────────────────────────

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // All these commands need a player source; getPlayerOrException fails the command for the
        // console or command blocks.
        dispatcher.register(Commands.literal("angebot")
                .then(Commands.argument("nummer", StringArgumentType.word())
                        .executes(ctx -> showOffer(ctx.getSource().getPlayerOrException(),
                                StringArgumentType.getString(ctx, "nummer")))));

        // listOffers returns the number of offers listed, which becomes the command result.
        dispatcher.register(Commands.literal("angebote")
                .executes(ctx -> listOffers(ctx.getSource().getPlayerOrException())));

        // Setzt einen angefangenen Verkauf fort.
        dispatcher.register(Commands.literal("grundstueck")
                .executes(ctx -> resume(ctx.getSource().getPlayerOrException())));

        // Same as the market button, starting at page 0.
        dispatcher.register(Commands.literal("markt")
                .executes(ctx -> {
                    openMarket(ctx.getSource().getPlayerOrException(), 0);
                    return 1;
                }));

        dispatcher.register(Commands.literal("verkaufen")
                .executes(ctx -> {
                    openSell(ctx.getSource().getPlayerOrException());
                    return 1;
                })
                // Die festen Wörter gehen einem gleichnamigen Spielernamen vor.
                .then(Commands.literal("markt")
                        .executes(ctx -> {
                            startSale(ctx.getSource().getPlayerOrException(), null, null);
                            return 1;
                        }))
                .then(Commands.literal("server")
                        .executes(ctx -> {
                            startServerSale(ctx.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.argument("spieler", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // No suggestions when the source isn't a player; otherwise the names come from
                    // AreaRights.knownPlayers for that player.
                    ServerPlayer p = ctx.getSource().getPlayer();
                    return p == null ? builder.buildFuture()
                            : SharedSuggestionProvider.suggest(
                                    AreaRights.knownPlayers(ctx.getSource().getServer(), p.getUUID())
                                            .stream().map(Map.Entry::getValue), builder);
                })
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    String name = StringArgumentType.getString(ctx, "spieler");
                    // Name matching ignores case. The first known player with that name is used,
                    // and the stored spelling becomes the buyer name.
                    for (var known : AreaRights.knownPlayers(ctx.getSource().getServer(), p.getUUID())) {
                        if (known.getValue().equalsIgnoreCase(name)) {
                            startSale(p, known.getKey(), known.getValue());
                            return 1;
                        }
                    }
                    // Unknown names fail with result 0 and start nothing.
                    ctx.getSource().sendFailure(Component.translatableWithFallback("grenzland.rights.unknown",  "Spieler %s ist nicht bekannt.", name));
                    return 0;
                })));
    }

    /**
     * Recomputes before opening, because the seller may have moved or the land may have changed.
     */
    private static int resume(ServerPlayer p) {
        Draft d = DRAFTS.get(p.getUUID());
        if (d == null) {
            p.sendSystemMessage(Component.translatableWithFallback("grenzland.sale2.no_draft",  "Kein Verkauf in Arbeit – starte einen mit /verkaufen <Spieler>.").withStyle(ChatFormatting.RED));
            return 0;
        }
        computeParcel(p, d);
        open(p, d, false, null, 0);
        return 1;
    }

    /** Menü zur Wahl des Käufers. */
    private static void pickBuyer(ServerPlayer seller) {
        // Opens the buyer picker; BuyerMenu then decides whether to update an existing draft or
        // start a new one.
        seller.openMenu(new SimpleMenuProvider((id, inv, p) ->
                new BuyerMenu(id, inv, seller),
                Component.translatableWithFallback("grenzland.sale2.pick_title",  "An wen verkaufst du?")));
    }

    /**
     * Setzt einen angefangenen Entwurf fort oder lässt zuerst den Käufer wählen.
     */
    public static void openSell(ServerPlayer player) {
        // With a draft in progress, /verkaufen skips the buyer choice.
        if (DRAFTS.containsKey(player.getUUID())) {
            resume(player);
        } else {
            pickBuyer(player);
        }
    }

    /**
     * „An alle verkaufen" – statt einen Käufer zu wählen, geht das Grundstück in
     * den Grundstücksmarkt und darf jeder kaufen (/shop → Grundstücke, landkarte.example).
     */
    private static void toMarket(ServerPlayer seller) {
        // Without a draft this starts a fresh market sale at the player's position. With one, it
        // keeps parcel and price but drops the buyer and server mode.
        Draft d = DRAFTS.get(seller.getUUID());
        if (d == null) {
            startSale(seller, null, null);
            return;
        }
        d.buyer = null;
        d.buyerName = null;
        d.server = false;
        computeParcel(seller, d);
        open(seller, d, false, null, 0);
    }

    private static int showOffer(ServerPlayer player, String id) throws CommandSyntaxException {
        // Ids are upper-cased, so /angebot abc123 finds ABC123.
        Offer offer = get(player.level().getServer()).offers.get(id.toUpperCase(Locale.ROOT));
        String me = player.getUUID().toString();
        // Missing offers, expired offers and offers this player may not see all get the same
        // message. An offer is visible when it is a market offer or the player is its buyer or
        // seller.
        if (offer == null || offer.expires() <= System.currentTimeMillis()
                || !(offer.market() || me.equals(offer.buyer()) || me.equals(offer.seller()))) {
            player.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.gone",  "Dieses Angebot gibt es nicht mehr.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The menu keeps this Offer instance; accept later checks that it is still the stored one.
        player.openMenu(new SimpleMenuProvider((wid, inv, p) ->
                new OfferMenu(wid, inv, player, offer),
                Component.translatableWithFallback("grenzland.sale.offer_title",  "Grundstücks-Angebot %s", offer.id())));
        return 1;
    }

    private static int listOffers(ServerPlayer player) {
        LandSale data = get(player.level().getServer());
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        String me = player.getUUID().toString();
        long now = System.currentTimeMillis();

        // Lists offers in which the player is buyer or seller; market offers by other players are
        // not included.
        List<Offer> mine = data.offers.values().stream()
                .filter(o -> o.expires() > now && (o.buyer().equals(me) || o.seller().equals(me)))
                .toList();
        if (mine.isEmpty()) {
            player.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.none",  "Du hast keine offenen Grundstücks-Angebote.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        for (Offer o : mine) {
            boolean selling = o.seller().equals(me);
            // Market offers show their remaining time. Named offers show the other party, with "→
            // an" when selling and "← von" when buying.
            String to = o.market() ? "→ an alle (Markt, " + remaining(o) + ")"
                    : (selling ? "→ an " : "← von ")
                    + state.playerName(selling ? o.buyer() : o.seller());
            player.sendSystemMessage(Component.literal(to + ": " + o.columns().size() + " Blöcke für ")
                    .append(priceText(o)).append("  ").withStyle(ChatFormatting.YELLOW)
                    .append(clickable(Component.literal("[" + o.id() + " ansehen]"),
                            "/angebot " + o.id(), ChatFormatting.AQUA)));
        }
        return mine.size();
    }

    // ───────────────────────────── Grundstücksmarkt ─────────────────────────────

    /** Öffnet den Grundstücksmarkt; /markt macht dasselbe. */
    public static void openMarket(ServerPlayer player, int page) {
        // The page is clamped in MarketMenu.refresh, so any value is accepted here.
        player.openMenu(new SimpleMenuProvider((id, inv, p) ->
                new MarketMenu(id, inv, player, page),
                Component.translatableWithFallback("grenzland.market.title",  "Grundstücksmarkt")));
    }

    /** Wie viele Grundstücke gerade für alle angeboten werden. */
    public static int marketCount(MinecraftServer server) {
        // Counts only unexpired market offers.
        return (int) get(server).openOffers().stream().filter(Offer::market).count();
    }

    /**
     * Angebote an alle und Angebote nur an diesen Spieler; die nur an ihn zuerst,
     * danach jeweils die neuesten zuerst.
     */
    private static List<Offer> marketFor(ServerPlayer player) {
        String me = player.getUUID().toString();
        // Booleans sort false first, so offers naming this player come before market offers.
        // Within each group, the newest created comes first.
        return get(player.level().getServer()).openOffers().stream()
                .filter(o -> o.market() || o.buyer().equals(me))
                .sorted(Comparator.comparing((Offer o) -> o.market())
                        .thenComparing(Offer::created, Comparator.reverseOrder()))
                .toList();
    }

    private static String marketUrl() {
        // Same base rule as mapUrl, but pointing at the verkauf anchor instead of one offer.
        String base = GrenzlandConfig.get().webUrl == null || GrenzlandConfig.get().webUrl.isBlank()
                ? "https://landkarte.example" : GrenzlandConfig.get().webUrl;
        return base.replaceAll("/+$", "") + GrenzlandConfig.get().page() + "#verkauf";
    }

    // ─────────────────────────── Der Assistent ───────────────────────────

    /**
     * Der Verkaufs-Assistent: Stück wählen, Preis festlegen, abschicken – oder
     * im Item-Browser den Preis aussuchen.
     */
    private static final class SaleMenu extends ChestMenu {

        /**
         * STEPS, STEP_ICONS and STEP_SLOTS are parallel by index: slot 28 subtracts 64 and slot 34
         * adds 64, with slot 31 between them showing the current price.
         */
        private static final int[] STEPS = {-64, -10, -1, 1, 10, 64};
        private static final String[] STEP_ICONS = {"minus64", "minus10", "minus1", "plus1", "plus10", "plus64"};
        private static final int[] STEP_SLOTS = {28, 29, 30, 32, 33, 34};

        private final ServerPlayer seller;
        private final Draft d;
        private final SimpleContainer slots;
        /**
         * Slot → click action, rebuilt on every refresh; slots without an entry do nothing when
         * clicked.
         */
        private final Map<Integer, Runnable> actions = new HashMap<>();
        /**
         * Slot → icon name, applied by MenuPack.icon after all items are placed.
         */
        private final Map<Integer, String> icons = new HashMap<>();
        /**
         * True while the item picker replaces the main page.
         */
        private boolean picking;
        private String query;
        private int page;
        /**
         * The first click on the server send button sets this, and only a second click on the same
         * slot sells. Any other button resets it.
         */
        private boolean confirmServer;

        SaleMenu(int id, Inventory inv, ServerPlayer seller, Draft d, boolean picking, String query, int page) {
            // A 54-slot chest container. Slot ids 0–53 address it; higher ids belong to the
            // player's own inventory.
            super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
            this.slots = (SimpleContainer) getContainer();
            this.seller = seller;
            this.d = d;
            this.picking = picking;
            this.query = query;
            this.page = page;
            refresh();
        }

        private void refresh() {
            // Both maps are cleared first, so actions from the previous page can't linger on slots
            // the new page doesn't use.
            actions.clear();
            icons.clear();
            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            // A blank name and a hidden tooltip make the filler panes show nothing on hover.
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY,
                    new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 54; i++) {
                slots.setItem(i, filler.copy());
            }

            if (picking) {
                fillPicker();
            } else {
                fillMain();
            }
            // Icons are applied after filling, because they modify the stacks already in their
            // slots.
            icons.forEach((slot, name) -> MenuPack.icon(seller, name, slots.getItem(slot)));
            broadcastChanges();
        }

        /** Schild mit Überschrift und Hinweis für einen Schritt. */
        private ItemStack step(String key, String german, String hintKey, String hint) {
            return RightsMenu.button(Items.OAK_HANGING_SIGN,
                    Component.translatableWithFallback(key, german).withStyle(ChatFormatting.GOLD),
                    List.of(RightsMenu.line(hintKey, hint, ChatFormatting.GRAY)));
        }

        private void fillMain() {
            MinecraftServer server = seller.level().getServer();
            // Buttons that need a valid parcel, the rights info and the send button, depend on
            // this.
            boolean ok = d.problem.isEmpty() && d.parcel.length > 0;

            // ── Grundstück ──
            ItemStack info = RightsMenu.button(Items.FILLED_MAP,
                    Component.translatableWithFallback("grenzland.sale.parcel",  "Grundstück: %s Blöcke",
                        d.parcel.length).withStyle(ChatFormatting.GOLD),
                    List.of(
                            d.web ? RightsMenu.line("grenzland.websale.mode",  "Auf der Website eingezeichnet", ChatFormatting.GRAY)
                                    : RightsMenu.line("grenzland.sale.mode_" + (d.rect ? "rect" : "whole"),
                                    d.rect ? "Abgesteckter Teil (zwei Ecken)" : "Ganzes Stück, auf dem du standest",
                                    ChatFormatting.GRAY),
                            RightsMenu.plain(Component.translatableWithFallback("grenzland.sale2.bounds",  "Bereich: %s", bounds(d.parcel))
                                    .withStyle(ChatFormatting.GRAY)),
                            d.problem.isEmpty()
                                    ? RightsMenu.line("grenzland.sale.preview_hint",  "Grün umrandet siehst du es in der Welt.", ChatFormatting.GREEN)
                                    : RightsMenu.plain(Component.literal("⚠ " + d.problem).withStyle(ChatFormatting.RED))));
            slots.setItem(0, info);
            icons.put(0, "parcel");

            // ── Rechte ──: ob der Käufer auf dem Stück Rechte einstellen kann.
            if (ok) {
                // Border of the draft's dimension, looked up as in computeParcel; a missing border
                // counts as status 2.
                DimBorder border = d.web ? GrenzlandState.get(server).getBorder(d.dim)
                        : BorderManager.get(seller.level());
                int status = border == null ? 2
                        : rightsStatus(server, d.dim, border, seller.getUUID().toString(), d.parcel);
                slots.setItem(2, switch (status) {
                    case 0 -> RightsMenu.button(Items.SHIELD,
                            Component.translatableWithFallback("grenzland.sale2.rights_ok",  "✔ Käufer kann Rechte einstellen").withStyle(ChatFormatting.GREEN),
                            List.of(RightsMenu.line("grenzland.sale2.rights_ok_1",
                                    "Das Stück ist mindestens 3×3 groß.", ChatFormatting.GRAY)));
                    case 1 -> RightsMenu.button(Items.SHIELD,
                            Component.translatableWithFallback("grenzland.sale2.rights_inherit",  "✔ Käufer kann Rechte einstellen").withStyle(ChatFormatting.GREEN),
                            List.of(RightsMenu.line("grenzland.sale2.rights_inherit_1",
                                    "Schmaler als 3 – aber es stammt aus einer", ChatFormatting.GRAY),
                                    RightsMenu.line("grenzland.sale2.rights_inherit_2",
                                    "mindestens 3 breiten Fläche. Das reicht.",
                                    ChatFormatting.GRAY)));
                    default -> RightsMenu.button(Items.DEAD_BUSH,
                            Component.translatableWithFallback("grenzland.sale2.rights_no",  "⚠ Zu schmal für Rechte").withStyle(ChatFormatting.YELLOW),
                            List.of(RightsMenu.line("grenzland.sale2.rights_no_1",
                                    "Unter 3 Blöcke breit: Hier kann der Käufer", ChatFormatting.GRAY),
                                    RightsMenu.line("grenzland.sale2.rights_no_2",
                                    "erst Rechte einstellen, wenn er es 3 breit macht.",
                                    ChatFormatting.GRAY)));
                });
                // Statuses 0 and 1 share an icon; only 2 gets the warning icon.
                icons.put(2, status == 2 ? "rights_no" : "rights_ok");
            }

            // ── Käufer ──: der Server, alle (Grundstücksmarkt) oder ein bestimmter Spieler.
            boolean market = d.buyer == null && !d.server;
            // Server mode is checked before market, since a server draft also has no buyer.
            ItemStack buyer;
            if (d.server) {
                buyer = RightsMenu.button(Items.EMERALD_BLOCK,
                        Component.translatableWithFallback("grenzland.serversale.buyer",  "Käufer: der Server").withStyle(ChatFormatting.AQUA),
                        List.of(RightsMenu.line("grenzland.serversale.buyer_1",
                                        "Du bekommst Smaragde, das Land wird wieder gesperrt.",
                                        ChatFormatting.GRAY),
                                RightsMenu.line("grenzland.sale2.change_buyer",  "Klick: anderen Käufer wählen", ChatFormatting.DARK_GRAY)));
            } else if (market) {
                buyer = RightsMenu.button(Items.BELL,
                        Component.translatableWithFallback("grenzland.market.buyer",  "Käufer: alle (Grundstücksmarkt)").withStyle(ChatFormatting.AQUA),
                        List.of(RightsMenu.line("grenzland.market.buyer_1",
                                        "Steht im /shop unter „Grundstücke“ und auf landkarte.example –",
                                        ChatFormatting.GRAY),
                                RightsMenu.line("grenzland.market.buyer_2",  "jeder kann es kaufen.", ChatFormatting.GRAY),
                                RightsMenu.line("grenzland.market.buyer_3",  "Klick: an einen bestimmten Spieler verkaufen", ChatFormatting.DARK_GRAY)));
            } else {
                buyer = RightsMenu.head(d.buyer, d.buyerName);
                buyer.set(DataComponents.CUSTOM_NAME,
                        RightsMenu.plain(Component.translatableWithFallback("grenzland.sale.buyer",  "Käufer: %s", d.buyerName)
                                .withStyle(ChatFormatting.AQUA)));
                buyer.set(DataComponents.LORE, new ItemLore(List.of(
                        RightsMenu.line("grenzland.sale2.change_buyer",  "Klick: anderen Käufer wählen", ChatFormatting.DARK_GRAY))));
            }
            slots.setItem(4, buyer);
            // Clicking the buyer opens BuyerMenu, which replaces this menu.
            actions.put(4, () -> pickBuyer(seller));

            // ── meine Angebote ──
            slots.setItem(6, RightsMenu.button(Items.WRITABLE_BOOK,
                    Component.translatableWithFallback("grenzland.sale2.my_offers",  "Meine Angebote").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.line("grenzland.sale2.my_offers_1",  "Zeigt deine offenen Angebote im Chat (/angebote).", ChatFormatting.GRAY))));
            icons.put(6, "my_offers");
            // Closes the menu first so the chat list isn't hidden behind it.
            actions.put(6, () -> {
                seller.closeContainer();
                listOffers(seller);
            });

            // ── schließen ──
            slots.setItem(8, RightsMenu.button(Items.BARRIER,
                    Component.translatableWithFallback("grenzland.rights.close",  "Schließen").withStyle(ChatFormatting.RED),
                    List.of(RightsMenu.line("grenzland.sale2.close_hint",
                                    "Der Entwurf bleibt erhalten: /verkaufen",
                                    ChatFormatting.DARK_GRAY))));
            icons.put(8, "close");
            actions.put(8, seller::closeContainer);

            // ── ① Was verkaufen ──
            slots.setItem(9, step("grenzland.sale2.step1",  "① Was verkaufst du?", "grenzland.sale2.step1_1",
                    "Das ganze Stück oder nur einen abgesteckten Teil."));
            icons.put(9, "step1");
            ItemStack whole = RightsMenu.button(Items.GRASS_BLOCK,
                    Component.translatableWithFallback("grenzland.sale.whole",  "Ganzes Stück hier verkaufen").withStyle(ChatFormatting.GREEN),
                    List.of(RightsMenu.line("grenzland.sale.whole_1",  "Alles, was du hier zusammenhängend freigeschaltet hast.", ChatFormatting.GRAY)));
            // The glint marks the active mode; whole-piece mode is active when neither rectangle
            // nor website mode is set.
            whole.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, !d.rect && !d.web);
            slots.setItem(11, whole);
            icons.put(11, "whole");
            // Switches back to whole-piece mode and re-anchors at the seller's current position;
            // the corners stay stored for later.
            actions.put(11, () -> {
                d.rect = false;
                d.web = false;
                d.anchor = seller.blockPosition();
                computeParcel(seller, d);
            });

            slots.setItem(13, RightsMenu.button(Items.TORCH,
                    Component.translatableWithFallback("grenzland.sale.corner1",  "Ecke 1 hier setzen").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.plain(Component.literal(d.corner1 == null ? "–" : d.corner1.getX() + " " + d.corner1.getZ())
                                    .withStyle(ChatFormatting.GRAY)),
                            RightsMenu.line("grenzland.sale2.corner_hint",  "Zur Ecke gehen, /verkaufen und hier klicken.", ChatFormatting.DARK_GRAY))));
            icons.put(13, "corner1");
            actions.put(13, () -> {
                d.corner1 = seller.blockPosition();
                // Rectangle mode turns on only once both corners exist; with the other corner
                // missing, rect becomes false.
                d.rect = d.corner2 != null;
                computeParcel(seller, d);
            });
            slots.setItem(14, RightsMenu.button(Items.SOUL_TORCH,
                    Component.translatableWithFallback("grenzland.sale.corner2",  "Ecke 2 hier setzen").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.plain(Component.literal(d.corner2 == null ? "–" : d.corner2.getX() + " " + d.corner2.getZ())
                                    .withStyle(ChatFormatting.GRAY)),
                            RightsMenu.line("grenzland.sale.corner_hint2",
                                    "Zwischen den beiden Ecken wird abgesteckt – auch mitten im Gebiet.",
                                    ChatFormatting.DARK_GRAY))));
            icons.put(14, "corner2");
            // Setting a corner recomputes at once, so the preview follows each click. A website
            // selection still takes precedence while d.web is set.
            actions.put(14, () -> {
                d.corner2 = seller.blockPosition();
                d.rect = d.corner1 != null;
                computeParcel(seller, d);
            });

            ItemStack rect = RightsMenu.button(Items.SHEARS,
                    Component.translatableWithFallback("grenzland.sale.rect",  "Nur den abgesteckten Teil").withStyle(ChatFormatting.AQUA),
                    List.of(RightsMenu.line("grenzland.sale.rect_1",
                            "Verkauft nur deine Blöcke zwischen Ecke 1 und 2.",
                            ChatFormatting.GRAY)));
            rect.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, d.rect && !d.web);
            slots.setItem(15, rect);
            icons.put(15, "rect");
            actions.put(15, () -> {
                // Without both corners, the click does nothing.
                if (d.corner1 == null || d.corner2 == null) {
                    return; // ohne beide Ecken gibt es nichts abzustecken
                }
                d.rect = true;
                d.web = false;
                computeParcel(seller, d);
            });

            // Einzeichnen im Browser – nur, wo die Website-Verbindung eingerichtet ist.
            if (de.selleria.grenzland.web.WebSale.available()) {
                // Shown only when WebSale.available() is true. Once a selection has arrived, the
                // lore shows its block count.
                ItemStack web = RightsMenu.button(Items.FILLED_MAP,
                        Component.translatableWithFallback("grenzland.websale.button",  "Auf der Website einzeichnen").withStyle(ChatFormatting.AQUA),
                        List.of(RightsMenu.line("grenzland.websale.button_1",  "Öffnet deine private Karte auf landkarte.example:", ChatFormatting.GRAY),
                                RightsMenu.line("grenzland.websale.button_2",  "Block für Block grün malen, was du verkaufst.", ChatFormatting.GRAY),
                                d.web
                                        ? RightsMenu.plain(Component.translatableWithFallback("grenzland.websale.button_done",
                                            "✔ Eingezeichnet: %s Blöcke", d.parcel.length)
                                        .withStyle(ChatFormatting.GREEN))
                                        : RightsMenu.line("grenzland.websale.button_click",  "Klick: Link im Chat", ChatFormatting.DARK_GRAY)));
                web.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, d.web);
                slots.setItem(17, web);
                icons.put(17, "web_draw");
                // Passes buyer and display name to WebSale.start; for a server sale the name is
                // "den Server".
                actions.put(17, () -> {
                    seller.closeContainer();
                    de.selleria.grenzland.web.WebSale.start(seller, d.buyer,
                            d.server ? "den Server" : d.buyerName);
                });
            }

            // Server sales replace the item, search and quantity rows with a fixed emerald price.
            if (d.server) {
                serverRows();
            } else {
                // ── ② Preis ──
            slots.setItem(18, step("grenzland.sale2.step2",  "② Gegen welches Item?", "grenzland.sale2.step2_1",
                    "Jedes Item aus Minecraft und den Mods."));
            icons.put(18, "step2");
            slots.setItem(20, RightsMenu.button(Items.HOPPER,
                    Component.translatableWithFallback("grenzland.sale.from_hand",  "Item aus deiner Hand").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.line("grenzland.sale.from_hand_1",
                            "Das Item, das du gerade hältst, wird der Preis.",
                            ChatFormatting.GRAY))));
            icons.put(20, "from_hand");
            // An empty hand leaves the price item unchanged.
            actions.put(20, () -> {
                ItemStack hand = seller.getMainHandItem();
                if (!hand.isEmpty()) {
                    d.item = hand.getItem();
                }
            });
            slots.setItem(22, RightsMenu.button(Items.SPYGLASS,
                    Component.translatableWithFallback("grenzland.sale.search",  "Item suchen …").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.line("grenzland.sale.search_1",
                                    "Schreib danach einen Teil des Namens in den Chat,",
                                    ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.sale.search_2",
                                    "z. B. „diamond“, „oak“ oder „create“ (englisch).",
                                    ChatFormatting.GRAY))));
            icons.put(22, "search");
            // Stores the search deadline and closes the menu. The next chat message is caught by
            // the hook from register, which reopens the picker.
            actions.put(22, () -> {
                SEARCHES.put(seller.getUUID(), new Search(System.currentTimeMillis() + SEARCH_TIMEOUT_MS));
                seller.closeContainer();
                seller.sendSystemMessage(Component.translatableWithFallback("grenzland.sale.search_ask",  "🔎 Schreib jetzt, wonach du suchst (englischer Item-Name, z. B. diamond). „abbrechen“ bricht ab.").withStyle(ChatFormatting.GOLD));
            });
            slots.setItem(24, RightsMenu.button(Items.BOOKSHELF,
                    Component.translatableWithFallback("grenzland.sale.browse",  "Alle Items durchblättern").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.line("grenzland.sale.browse_1",
                            "Alle Blöcke und Items aus Minecraft und den Mods.",
                            ChatFormatting.GRAY))));
            icons.put(24, "browse");
            // Switches to the unfiltered picker, drawn at its first page on the next refresh.
            actions.put(24, () -> {
                picking = true;
                query = null;
                page = 0;
            });

                // ── ③ Menge ──
                slots.setItem(27, step("grenzland.sale2.step3",  "③ Wie viele?", "grenzland.sale2.step3_1",
                        "Rot = weniger, Grün = mehr."));
                icons.put(27, "step3");
                // The display stack is clamped to 1 … max stack size; the full amount is in the
                // lore.
                ItemStack price = new ItemStack(d.item, Math.max(1,
                        Math.min(d.count, d.item.getDefaultMaxStackSize())));
                price.set(DataComponents.LORE, new ItemLore(List.of(
                        RightsMenu.plain(Component.translatableWithFallback("grenzland.sale3.price",  "Preis: %s", priceText(d.item, d.count))
                                .withStyle(ChatFormatting.GOLD)),
                        RightsMenu.plain(Component.literal(itemId(d.item)).withStyle(ChatFormatting.DARK_GRAY)))));
                slots.setItem(31, price);
                for (int i = 0; i < STEPS.length; i++) {
                    int step = STEPS[i];
                    slots.setItem(STEP_SLOTS[i], RightsMenu.button(
                            step < 0 ? Items.DYE.red() : Items.DYE.lime(),
                            Component.literal((step > 0 ? "+" : "") + step)
                                    .withStyle(step < 0 ? ChatFormatting.RED : ChatFormatting.GREEN),
                            List.of()));
                    icons.put(STEP_SLOTS[i], STEP_ICONS[i]);
                    // Clamped to 1 … MAX_PRICE, where MAX_PRICE = 9 × 64 × 4 = 2,304. From 2,300,
                    // +10 gives 2,304; from 5, −10 gives 1.
                    actions.put(STEP_SLOTS[i], () -> d.count = Mth.clamp(d.count + step, 1, MAX_PRICE));
                }
            }

            // ── Verwerfen ──
            slots.setItem(45, RightsMenu.button(Items.TNT,
                    Component.translatableWithFallback("grenzland.sale.discard",  "Verkauf abbrechen").withStyle(ChatFormatting.RED), List.of()));
            icons.put(45, "discard");
            // Deletes the draft outright; /verkaufen afterwards starts with the buyer picker.
            actions.put(45, () -> {
                DRAFTS.remove(seller.getUUID());
                seller.closeContainer();
            });

            // ── ④ Senden ──
            if (d.server) {
                // Server mode draws its own send row and returns, skipping the market or buyer
                // send button.
                serverSend(ok);
                return;
            }
            // Abschicken geht nur mit einem gültigen Stück.
            slots.setItem(48, market
                    ? step("grenzland.sale2.step4",  "④ Abschicken", "grenzland.market.step4_1",
                    "Das Angebot gilt 7 Tage.")
                    : step("grenzland.sale2.step4",  "④ Abschicken", "grenzland.sale2.step4_1",
                    "Das Angebot gilt 48 Stunden."));
            icons.put(48, "step4");
            // When the parcel is invalid, a greyed button without an action is shown.
            slots.setItem(49, RightsMenu.button(ok ? Items.EMERALD : Items.DYE.gray(),
                    (market
                            ? Component.translatableWithFallback("grenzland.market.send",  "Im Grundstücksmarkt anbieten")
                            : Component.translatableWithFallback("grenzland.sale.send",  "Angebot an %s senden", d.buyerName))
                            .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.sale3.summary",  "%s Blöcke für %s", d.parcel.length, priceText(d.item, d.count))
                                    .withStyle(ChatFormatting.GRAY)),
                            market
                                    ? RightsMenu.line("grenzland.market.send_1",
                                            "Jeder kann es im /shop und auf landkarte.example sehen und kaufen.",
                                            ChatFormatting.DARK_GRAY)
                                    : RightsMenu.line("grenzland.sale.send_1",
                                            "Der Käufer bekommt eine Nachricht und kann annehmen.",
                                            ChatFormatting.DARK_GRAY))));
            icons.put(49, ok ? "send" : "send_off");
            // ok reflects the parcel at drawing time; sendOffer recomputes before storing.
            if (ok) {
                actions.put(49, () -> {
                    if (sendOffer(seller, d)) {
                        seller.closeContainer();
                    }
                });
            }
        }

        private void serverRows() {
            // Price preview only. The stack shows at most 64 emeralds even if more are due, and
            // credit is read through serverCredit, which may seed it.
            int emeralds = serverPrice(d.parcel.length);
            slots.setItem(18, step("grenzland.sale2.step2",  "② Gegen welches Item?", "grenzland.serversale.step2_1",
                    "Der Server zahlt in Smaragden."));
            icons.put(18, "step2");
            ItemStack pay = new ItemStack(Items.EMERALD, Math.max(1, Math.min(64, emeralds)));
            pay.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(
                    Component.translatableWithFallback("grenzland.serversale.pay",  "Du bekommst: %s", priceText(Items.EMERALD, emeralds))
                            .withStyle(ChatFormatting.GOLD)));
            pay.set(DataComponents.LORE, new ItemLore(List.of(
                    RightsMenu.plain(Component.translatableWithFallback("grenzland.serversale.button_1",  "1000 Blöcke = %s", priceText(Items.EMERALD, serverPrice(1000))).withStyle(ChatFormatting.GRAY)),
                    RightsMenu.line("grenzland.serversale.button_2",  "Weniger oder mehr Blöcke: anteilig.", ChatFormatting.GRAY),
                    RightsMenu.plain(Component.translatableWithFallback("grenzland.serversale.credit",  "Dein Guthaben beim Server: %s",
                            priceText(Items.EMERALD, creditInt(serverCredit(seller.level().getServer(), seller.getUUID()))))
                            .withStyle(ChatFormatting.AQUA)),
                    RightsMenu.line("grenzland.serversale.credit_1",
                            "(so viel hast du im /shop für Grenzsteine bezahlt)",
                            ChatFormatting.DARK_GRAY))));
            slots.setItem(22, pay);
        }

        private void serverSend(boolean ok) {
            int emeralds = serverPrice(d.parcel.length);
            long have = serverCredit(seller.level().getServer(), seller.getUUID());
            // Over-credit is reported only for a valid parcel.
            boolean overCredit = ok && emeralds > have;
            // Verkaufen geht nur mit gültigem Stück, mindestens einem Smaragd und genug Guthaben.
            boolean ready = ok && emeralds >= 1 && !overCredit;
            slots.setItem(48, step("grenzland.sale2.step4",  "④ Abschicken", "grenzland.serversale.step4_1",
                    "Das Land wird danach wieder gesperrt."));
            icons.put(48, "step4");
            slots.setItem(49, RightsMenu.button(
                    ready ? (confirmServer ? Items.REDSTONE_BLOCK : Items.EMERALD_BLOCK) : Items.DYE.gray(),
                    (confirmServer
                            ? Component.translatableWithFallback("grenzland.serversale.confirm",  "Wirklich verkaufen? Nochmal klicken")
                            : Component.translatableWithFallback("grenzland.serversale.send",  "An den Server verkaufen"))
                            .withStyle(ready ? (confirmServer ? ChatFormatting.RED : ChatFormatting.GREEN)
                                    : ChatFormatting.DARK_GRAY),
                    overCredit
                            ? List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.sale3.summary",  "%s Blöcke für %s", d.parcel.length, priceText(Items.EMERALD, emeralds))
                                            .withStyle(ChatFormatting.GRAY)),
                                    RightsMenu.plain(Component.translatableWithFallback("grenzland.serversale.over_1",
                                                    "Zu wenig Guthaben: %s – reicht für %s Blöcke.",
                                                    priceText(Items.EMERALD, creditInt(have)), maxServerBlocks(have))
                                            .withStyle(ChatFormatting.RED)),
                                    RightsMenu.line("grenzland.serversale.over_2",
                                            "Der Server zahlt nur zurück, was du",
                                            ChatFormatting.GRAY),
                                    RightsMenu.line("grenzland.serversale.over_3",
                                            "im /shop für Grenzsteine bezahlt hast.",
                                            ChatFormatting.GRAY),
                                    RightsMenu.line("grenzland.serversale.over_4",  "Steck ein kleineres Stück ab.", ChatFormatting.GRAY))
                            : List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.sale3.summary",  "%s Blöcke für %s", d.parcel.length, priceText(Items.EMERALD, emeralds))
                                            .withStyle(ChatFormatting.GRAY)),
                                    RightsMenu.line("grenzland.serversale.send_1",
                                            "Das lässt sich nicht rückgängig machen.",
                                            ChatFormatting.DARK_GRAY))));
            icons.put(49, ready ? "send" : "send_off");
            if (ready) {
                // Two-step confirmation: the first click only switches the button to confirm. A
                // failed sale resets it, so the next click asks again.
                actions.put(49, () -> {
                    if (!confirmServer) {
                        confirmServer = true;
                    } else if (sellToServer(seller, d)) {
                        seller.closeContainer();
                    } else {
                        confirmServer = false;
                    }
                });
            }
        }

        /**
         * Walks the whole item registry on every refresh of the picker, skipping air.
         */
        private List<Item> items() {
            List<Item> all = new ArrayList<>();
            for (Item it : BuiltInRegistries.ITEM) {
                if (it == Items.AIR) {
                    continue;
                }
                String key = itemId(it);
                // Matches the query against the registry id or the lower-cased display name; a
                // null query keeps every item.
                if (query != null && !key.contains(query) && !itemName(it).toLowerCase(Locale.ROOT).contains(query)) {
                    continue;
                }
                all.add(it);
            }
            // Sorted by registry id text, so items group by namespace.
            all.sort((a, b) -> itemId(a).compareTo(itemId(b)));
            return all;
        }

        private void fillPicker() {
            List<Item> all = items();
            // 45 items per page, rounded up: 100 items give (100 + 44) / 45 = 3 pages, and no
            // items still give 1.
            int pages = Math.max(1, (all.size() + 44) / 45);
            // Clamps the page after the list changes, for example after a new search with fewer
            // results.
            page = Mth.clamp(page, 0, pages - 1);
            for (int i = 0; i < 45; i++) {
                int idx = page * 45 + i;
                if (idx >= all.size()) {
                    // Slots past the last item are left empty instead of showing filler.
                    slots.setItem(i, ItemStack.EMPTY);
                    continue;
                }
                Item it = all.get(idx);
                ItemStack s = new ItemStack(it);
                s.set(DataComponents.LORE, new ItemLore(List.of(
                        RightsMenu.plain(Component.literal(itemId(it)).withStyle(ChatFormatting.DARK_GRAY)),
                        RightsMenu.line("grenzland.sale.pick",  "Klick: als Preis nehmen", ChatFormatting.GREEN))));
                slots.setItem(i, s);
                // Picking sets the price item and returns to the main page at the next refresh.
                actions.put(i, () -> {
                    d.item = it;
                    picking = false;
                });
            }
            if (all.isEmpty()) {
                slots.setItem(22, RightsMenu.button(Items.BARRIER,
                        Component.literal("Nichts gefunden für „" + query + "“")
                                .withStyle(ChatFormatting.GRAY), List.of()));
                icons.put(22, "nobody");
            }
            if (page > 0) {
                slots.setItem(45, RightsMenu.button(Items.ARROW,
                        Component.literal("← Zurück").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(45, "prev");
                // Changes only the page; the refresh in clicked redraws it.
                actions.put(45, () -> page--);
            }
            slots.setItem(49, RightsMenu.button(Items.OAK_DOOR,
                    Component.translatableWithFallback("grenzland.rights.back_short",  "Zurück").withStyle(ChatFormatting.YELLOW),
                    List.of(RightsMenu.plain(Component.literal("Seite " + (page + 1) + " von " + pages
                                    + (query != null ? " · Suche: " + query : ""))
                            .withStyle(ChatFormatting.GRAY)))));
            icons.put(49, "back");
            // Leaves the picker without changing the price item.
            actions.put(49, () -> {
                picking = false;
            });
            if (page < pages - 1) {
                slots.setItem(53, RightsMenu.button(Items.ARROW,
                        Component.literal("Weiter →").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(53, "next");
                actions.put(53, () -> page++);
            }
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            // Only the seller's clicks on the 54 chest slots run actions. super.clicked is never
            // called, so no item can be taken out of or put into the menu.
            Runnable action = (player != seller || slotId < 0 || slotId >= 54) ? null : actions.get(slotId);
            if (action != null) {
                // Any click except one on the send slot cancels a pending server-sale
                // confirmation.
                if (slotId != 49) {
                    confirmServer = false;
                }
                action.run();
                seller.level().playSound(null, seller.getX(), seller.getY(), seller.getZ(),
                        SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 1.2f);
                // Actions may close this menu or open another; a refresh then would redraw a menu
                // no longer shown.
                if (seller.containerMenu == this) {
                    refresh();
                }
            }
            // Sends the full state back after every click so the client's view, cursor included,
            // matches the server.
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-click moves nothing.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // Valid only for the seller it was built for.
            return player == seller;
        }
    }

    // ─────────────────────────── Käuferwahl ───────────────────────────

    /** Wahl des Käufers aus den bekannten Spielern, wer online ist zuerst. */
    private static final class BuyerMenu extends ChestMenu {

        /**
         * The top five rows hold player heads; the bottom row holds controls.
         */
        private static final int PER_PAGE = 45;

        private final ServerPlayer seller;
        private final SimpleContainer slots;
        private final Map<Integer, Runnable> actions = new HashMap<>();
        private final Map<Integer, String> icons = new HashMap<>();
        private int page;

        BuyerMenu(int id, Inventory inv, ServerPlayer seller) {
            super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
            this.slots = (SimpleContainer) getContainer();
            this.seller = seller;
            refresh();
        }

        private void refresh() {
            actions.clear();
            icons.clear();
            // The list is rebuilt and sorted on every refresh, so online status is current.
            List<Map.Entry<UUID, String>> players = AreaRights.knownPlayers(
                    seller.level().getServer(), seller.getUUID());
            MinecraftServer server = seller.level().getServer();
            players = new ArrayList<>(players);
            // Compares b before a, which puts online players first.
            players.sort((a, b) -> Boolean.compare(
                    server.getPlayerList().getPlayer(b.getKey()) != null,
                    server.getPlayerList().getPlayer(a.getKey()) != null));

            // 0 players still give 1 page; 46 players give 2.
            int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
            page = Mth.clamp(page, 0, pages - 1);

            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY,
                    new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 54; i++) {
                // Head slots start empty; only the bottom row gets filler.
                slots.setItem(i, i < PER_PAGE ? ItemStack.EMPTY : filler.copy());
            }

            for (int i = 0; i < PER_PAGE; i++) {
                int index = page * PER_PAGE + i;
                if (index >= players.size()) {
                    break;
                }
                UUID id = players.get(index).getKey();
                String name = players.get(index).getValue();
                boolean online = server.getPlayerList().getPlayer(id) != null;

                ItemStack skull = RightsMenu.head(id, name);
                skull.set(DataComponents.CUSTOM_NAME,
                        RightsMenu.plain(Component.literal(name)
                                .withStyle(online ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
                skull.set(DataComponents.LORE, new ItemLore(List.of(
                        online ? RightsMenu.line("grenzland.terminal.online",  "● Online", ChatFormatting.GREEN)
                                : RightsMenu.line("grenzland.terminal.offline",  "○ Offline", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.sale2.pick_click",  "Klick: an diesen Spieler verkaufen", ChatFormatting.DARK_GRAY))));
                slots.setItem(i, skull);
                // With a draft in progress, only the buyer changes and parcel and price stay.
                // Otherwise a new sale starts at the seller's position.
                actions.put(i, () -> {
                    Draft d = DRAFTS.get(seller.getUUID());
                    if (d != null) {
                        d.buyer = id;
                        d.buyerName = name;
                        d.server = false;
                        computeParcel(seller, d);
                        open(seller, d, false, null, 0);
                    } else {
                        startSale(seller, id, name);
                    }
                });
            }

            if (players.isEmpty()) {
                slots.setItem(22, RightsMenu.button(Items.BARRIER,
                        Component.translatableWithFallback("grenzland.rights.nobody",  "Noch keine anderen Spieler bekannt").withStyle(ChatFormatting.GRAY), List.of()));
                icons.put(22, "nobody");
            }
            if (page > 0) {
                slots.setItem(45, RightsMenu.button(Items.ARROW,
                        Component.translatableWithFallback("grenzland.rights.prev",  "← Zurückblättern").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(45, "prev");
                // Page buttons call refresh themselves, because clicked in this menu doesn't.
                actions.put(45, () -> {
                    page--;
                    refresh();
                });
            }
            slots.setItem(47, RightsMenu.button(Items.BELL,
                    Component.translatableWithFallback("grenzland.market.to_all",  "An alle verkaufen").withStyle(ChatFormatting.GREEN),
                    List.of(RightsMenu.line("grenzland.market.to_all_1",  "Dein Grundstück kommt in den Grundstücksmarkt:", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.market.to_all_2",  "im /shop unter „Grundstücke“ und auf landkarte.example.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.market.to_all_3",  "Jeder kann es kaufen. Gilt 7 Tage.", ChatFormatting.GRAY))));
            icons.put(47, "sell");
            // Sends the draft to the market instead of to one player.
            actions.put(47, () -> toMarket(seller));
            // The server-sale button appears only with a positive rate; its lore reads the
            // seller's credit, which may seed it.
            if (serverRate() > 0) {
                slots.setItem(51, RightsMenu.button(Items.EMERALD_BLOCK,
                        Component.translatableWithFallback("grenzland.serversale.button",  "An den Server verkaufen").withStyle(ChatFormatting.GREEN),
                        List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.serversale.button_1",  "1000 Blöcke = %s", priceText(Items.EMERALD, serverPrice(1000))).withStyle(ChatFormatting.GRAY)),
                                RightsMenu.line("grenzland.serversale.button_2",  "Weniger oder mehr Blöcke: anteilig.", ChatFormatting.GRAY),
                                RightsMenu.line("grenzland.serversale.button_3",  "Das Land wird danach wieder gesperrt.", ChatFormatting.GRAY),
                                RightsMenu.plain(Component.translatableWithFallback("grenzland.serversale.credit",  "Dein Guthaben beim Server: %s",
                                        priceText(Items.EMERALD, creditInt(serverCredit(seller.level().getServer(), seller.getUUID()))))
                                        .withStyle(ChatFormatting.AQUA)))));
                actions.put(51, () -> startServerSale(seller));
            }
            slots.setItem(49, RightsMenu.button(Items.GOLD_INGOT,
                    Component.translatableWithFallback("grenzland.sale2.pick_info",  "Grundstück verkaufen").withStyle(ChatFormatting.GOLD),
                    List.of(RightsMenu.line("grenzland.sale2.pick_info_1",
                            "Stell dich auf deine Fläche und wähle den Käufer.",
                            ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.sale2.pick_info_2",
                                    "Danach legst du Stück und Preis fest.",
                                    ChatFormatting.GRAY))));
            icons.put(49, "pick_info");
            if (page < pages - 1) {
                slots.setItem(53, RightsMenu.button(Items.ARROW,
                        Component.translatableWithFallback("grenzland.rights.next",  "Weiterblättern →").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(53, "next");
                actions.put(53, () -> {
                    page++;
                    refresh();
                });
            } else {
                slots.setItem(53, RightsMenu.button(Items.BARRIER,
                        Component.translatableWithFallback("grenzland.rights.close",  "Schließen").withStyle(ChatFormatting.RED), List.of()));
                icons.put(53, "close");
                actions.put(53, seller::closeContainer);
            }

            icons.forEach((slot, name) -> MenuPack.icon(seller, name, slots.getItem(slot)));
            broadcastChanges();
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            // Unlike SaleMenu, nothing is redrawn after an action here; the actions that change
            // the page call refresh themselves.
            Runnable action = (player != seller || slotId < 0 || slotId >= 54) ? null : actions.get(slotId);
            if (action != null) {
                action.run();
                seller.level().playSound(null, seller.getX(), seller.getY(), seller.getZ(),
                        SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 1.2f);
            }
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return player == seller;
        }
    }

    // ─────────────────────────── Marktplatz ───────────────────────────

    /**
     * Der Grundstücksmarkt: Angebote an alle und Angebote nur an den Betrachter.
     */
    private static final class MarketMenu extends ChestMenu {

        private static final int PER_PAGE = 45;

        private final ServerPlayer viewer;
        private final SimpleContainer slots;
        private final Map<Integer, Runnable> actions = new HashMap<>();
        private final Map<Integer, String> icons = new HashMap<>();
        private int page;

        MarketMenu(int id, Inventory inv, ServerPlayer viewer, int page) {
            super(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
            this.slots = (SimpleContainer) getContainer();
            this.viewer = viewer;
            this.page = page;
            refresh();
        }

        private void refresh() {
            actions.clear();
            icons.clear();
            GrenzlandState state = GrenzlandState.get(viewer.level().getServer());
            String me = viewer.getUUID().toString();
            String here = BorderManager.dimKey(viewer.level());

            // Offers for this viewer: named ones first, then market offers, newest first within
            // each group.
            List<Offer> list = marketFor(viewer);
            int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
            page = Mth.clamp(page, 0, pages - 1);

            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 54; i++) {
                slots.setItem(i, i < PER_PAGE ? ItemStack.EMPTY : filler.copy());
            }

            for (int i = 0; i < PER_PAGE; i++) {
                int index = page * PER_PAGE + i;
                if (index >= list.size()) {
                    break;
                }
                Offer o = list.get(index);
                // Primitive copy for bounds and distance.
                long[] cols = o.columns().stream().mapToLong(Long::longValue).toArray();
                boolean own = o.seller().equals(me);

                List<Component> lore = new ArrayList<>();
                lore.add(RightsMenu.plain(Component.literal("Preis: ").append(priceText(o))
                        .withStyle(ChatFormatting.GOLD)));
                lore.add(RightsMenu.plain(Component.literal("Verkäufer: " + state.playerName(o.seller()))
                        .withStyle(ChatFormatting.GRAY)));
                lore.add(RightsMenu.plain(Component.literal("Bereich: " + bounds(cols) + " ("
                        + o.dim().replace("minecraft:", "") + ")").withStyle(ChatFormatting.GRAY)));
                // The distance is shown only when the offer is in the viewer's current dimension.
                if (o.dim().equals(here)) {
                    lore.add(RightsMenu.plain(Component.literal("Etwa " + distance(cols) + " Blöcke von dir entfernt")
                            .withStyle(ChatFormatting.GRAY)));
                }
                lore.add(RightsMenu.plain(Component.literal("Gilt " + remaining(o)).withStyle(ChatFormatting.DARK_GRAY)));
                if (!o.market()) {
                    lore.add(RightsMenu.plain(Component.literal("Nur dir angeboten").withStyle(ChatFormatting.AQUA)));
                }
                if (own) {
                    lore.add(RightsMenu.plain(Component.literal("Dein eigenes Angebot").withStyle(ChatFormatting.YELLOW)));
                }
                lore.add(RightsMenu.plain(Component.literal(own ? "Klick: ansehen oder zurückziehen" : "Klick: ansehen und kaufen")
                        .withStyle(ChatFormatting.DARK_GRAY)));

                slots.setItem(i, RightsMenu.button(Items.FILLED_MAP,
                        Component.literal(o.columns().size() + " Blöcke · Angebot " + o.id())
                                .withStyle(ChatFormatting.GOLD), lore));
                icons.put(i, "parcel");
                // Each entry opens OfferMenu for that exact offer instance.
                actions.put(i, () -> viewer.openMenu(new SimpleMenuProvider((wid, inv, p) ->
                        new OfferMenu(wid, inv, viewer, o),
                        Component.translatableWithFallback("grenzland.sale.offer_title",  "Grundstücks-Angebot %s", o.id()))));
            }
            if (list.isEmpty()) {
                slots.setItem(22, RightsMenu.button(Items.BARRIER,
                        Component.translatableWithFallback("grenzland.market.empty",  "Gerade steht kein Grundstück zum Verkauf")
                                .withStyle(ChatFormatting.GRAY),
                        List.of(RightsMenu.line("grenzland.market.empty_1",  "Selbst eins anbieten: unten „Eigenes Grundstück verkaufen“.", ChatFormatting.DARK_GRAY))));
                icons.put(22, "nobody");
            }

            if (page > 0) {
                slots.setItem(45, RightsMenu.button(Items.ARROW,
                        Component.translatableWithFallback("grenzland.rights.prev",  "← Zurückblättern").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(45, "prev");
                // Changes only the page; refresh in clicked redraws it.
                actions.put(45, () -> page--);
            }
            slots.setItem(46, RightsMenu.button(Items.OAK_DOOR,
                    Component.translatableWithFallback("grenzland.market.to_shop",  "Zurück zum Shop").withStyle(ChatFormatting.YELLOW), List.of()));
            icons.put(46, "back");
            // Opens the shop menu, which replaces this one.
            actions.put(46, () -> ShopMenu.open(viewer));
            slots.setItem(47, RightsMenu.button(Items.BELL,
                    Component.translatableWithFallback("grenzland.market.sell_own",  "Eigenes Grundstück verkaufen").withStyle(ChatFormatting.GREEN),
                    List.of(RightsMenu.line("grenzland.market.sell_own_1",  "Stell dich auf dein Grundstück und klick hier.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.market.sell_own_2",
                                    "Ganzes Stück, abgesteckter Teil oder auf der Website einzeichnen.",
                                    ChatFormatting.GRAY))));
            icons.put(47, "sell");
            // Uses toMarket, so a draft already in progress is redirected to the market.
            actions.put(47, () -> toMarket(viewer));
            slots.setItem(49, RightsMenu.button(Items.OAK_HANGING_SIGN,
                    Component.translatableWithFallback("grenzland.market.info",  "Grundstücksmarkt").withStyle(ChatFormatting.GOLD),
                    List.of(RightsMenu.line("grenzland.market.info_1",
                            "Hier stehen Grundstücke, die Spieler an alle verkaufen.",
                            ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.market.info_2",
                                    "Bezahlt wird mit dem Item, das der Verkäufer verlangt.",
                                    ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.market.info_3",
                                    "Die Blöcke gehören danach sofort dir.",
                                    ChatFormatting.GRAY))));
            icons.put(49, "info");
            slots.setItem(51, RightsMenu.button(Items.COMPASS,
                    Component.translatableWithFallback("grenzland.market.web",  "Alle auf der Karte ansehen").withStyle(ChatFormatting.AQUA),
                    List.of(RightsMenu.line("grenzland.market.web_1",
                            "Öffnet landkarte.example/grenzland mit Preisen und Lage.",
                            ChatFormatting.GRAY))));
            icons.put(51, "live_map");
            // Closes the menu and posts a clickable link to the market page in chat.
            actions.put(51, () -> {
                viewer.closeContainer();
                String url = marketUrl();
                viewer.sendSystemMessage(Component.literal("🗺 ").append(
                        Component.translatableWithFallback("grenzland.market.web_link",  "Grundstücksmarkt auf der Karte ansehen")
                                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))))));
            });

            if (page < pages - 1) {
                slots.setItem(53, RightsMenu.button(Items.ARROW,
                        Component.translatableWithFallback("grenzland.rights.next",  "Weiterblättern →").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(53, "next");
                actions.put(53, () -> page++);
            } else {
                slots.setItem(53, RightsMenu.button(Items.BARRIER,
                        Component.translatableWithFallback("grenzland.rights.close",  "Schließen").withStyle(ChatFormatting.RED), List.of()));
                icons.put(53, "close");
                actions.put(53, viewer::closeContainer);
            }

            icons.forEach((slot, name) -> MenuPack.icon(viewer, name, slots.getItem(slot)));
            broadcastChanges();
        }

        /**
         * Distance from the viewer to the centre of the offer's bounding box. Columns x 10–20, z
         * 0–0 with the viewer at x 15, z 30 give √(0² + 30²) = 30. Block coordinates are used
         * without the half-block offset.
         */
        private int distance(long[] cols) {
            int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
            int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
            for (long k : cols) {
                int x = DimBorder.keyX(k), z = DimBorder.keyZ(k);
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            double dx = (x0 + x1) / 2.0 - viewer.getX();
            double dz = (z0 + z1) / 2.0 - viewer.getZ();
            return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            Runnable action = (player != viewer || slotId < 0 || slotId >= 54) ? null : actions.get(slotId);
            if (action != null) {
                action.run();
                viewer.level().playSound(null, viewer.getX(), viewer.getY(), viewer.getZ(),
                        SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 1.2f);
                // Skips the redraw when the action opened another menu, such as OfferMenu or the
                // shop.
                if (viewer.containerMenu == this) {
                    refresh();
                }
            }
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return player == viewer;
        }
    }

    // ─────────────────────────── Annahmemenü ───────────────────────────

    private static final class OfferMenu extends ChestMenu {

        private final ServerPlayer viewer;
        private final Offer offer;
        private final SimpleContainer slots;
        private final Map<Integer, Runnable> actions = new HashMap<>();
        private final Map<Integer, String> icons = new HashMap<>();

        OfferMenu(int id, Inventory inv, ServerPlayer viewer, Offer offer) {
            // A 27-slot chest; the check in clicked limits actions to slots 0–26.
            super(MenuType.GENERIC_9x3, id, inv, new SimpleContainer(27), 3);
            this.slots = (SimpleContainer) getContainer();
            this.viewer = viewer;
            this.offer = offer;
            fill();
        }

        private void fill() {
            GrenzlandState state = GrenzlandState.get(viewer.level().getServer());
            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 27; i++) {
                slots.setItem(i, filler.copy());
            }

            // buyableBy decides whether the viewer sees the purchase controls; the seller never
            // does.
            boolean buyer = offer.buyableBy(viewer.getUUID().toString());
            long[] cols = offer.columns().stream().mapToLong(Long::longValue).toArray();
            slots.setItem(4, RightsMenu.button(Items.FILLED_MAP,
                    Component.literal(offer.columns().size() + " Blöcke").withStyle(ChatFormatting.GOLD),
                    List.of(
                            RightsMenu.plain(Component.literal("Verkäufer: " + state.playerName(offer.seller()))
                                    .withStyle(ChatFormatting.GRAY)),
                            RightsMenu.plain(Component.literal(offer.market() ? "Käufer: jeder (Grundstücksmarkt)"
                                    : "Käufer: " + state.playerName(offer.buyer()))
                                    .withStyle(ChatFormatting.GRAY)),
                            RightsMenu.plain(Component.literal("Bereich: " + bounds(cols) + " ("
                                    + offer.dim().replace("minecraft:", "") + ")").withStyle(ChatFormatting.GRAY)),
                            RightsMenu.plain(Component.literal("Gilt " + remaining(offer))
                                    .withStyle(ChatFormatting.DARK_GRAY)))));
            icons.put(4, "parcel");

            Item price = item(offer.item());
            // Display stack clamped to 1 … max stack size, as in SaleMenu.
            ItemStack priceStack = new ItemStack(price,
                    Math.max(1, Math.min(offer.count(), price.getDefaultMaxStackSize())));
            // Counted when the menu opens; accept counts again before taking items.
            int have = countItems(viewer, price);
            priceStack.set(DataComponents.LORE, new ItemLore(List.of(
                    RightsMenu.plain(Component.literal("Preis: ").append(priceText(offer)).withStyle(ChatFormatting.GOLD)),
                    buyer ? RightsMenu.plain(Component.literal("Du hast ").append(priceText(price, have))
                            .withStyle(have >= offer.count() ? ChatFormatting.GREEN : ChatFormatting.RED))
                            : RightsMenu.plain(Component.empty()))));
            slots.setItem(11, priceStack);

            slots.setItem(13, RightsMenu.button(Items.COMPASS,
                    Component.translatableWithFallback("grenzland.sale.map",  "Auf der Karte zeigen").withStyle(ChatFormatting.AQUA),
                    List.of(RightsMenu.line("grenzland.sale.map_1",
                            "Öffnet landkarte.example/grenzland mit genau diesem Grundstück.",
                            ChatFormatting.GRAY))));
            icons.put(13, "map");
            actions.put(13, () -> {
                viewer.closeContainer();
                String url = mapUrl(offer);
                viewer.sendSystemMessage(Component.literal("🗺 ").append(
                        Component.literal("Grundstück " + offer.id() + " auf der Karte ansehen")
                                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))))));
            });

            if (buyer) {
                boolean enough = have >= offer.count();
                slots.setItem(15, RightsMenu.button(enough ? Items.EMERALD_BLOCK : Items.DYE.gray(),
                        Component.translatableWithFallback("grenzland.sale.accept",  "Kaufen").withStyle(enough ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                        List.of(enough
                                ? RightsMenu.line("grenzland.sale.accept_1",
                                "Die Items gehen an den Verkäufer, die Blöcke an dich.",
                                ChatFormatting.GRAY)
                                : RightsMenu.line("grenzland.sale.accept_2",
                                "Du hast nicht genug Items im Inventar.",
                                ChatFormatting.RED))));
                icons.put(15, enough ? "accept" : "accept_off");
                // Without enough items, the button has no action.
                if (enough) {
                    actions.put(15, () -> {
                        viewer.closeContainer();
                        accept(viewer, offer);
                    });
                }
                // For a market offer a buyer goes back to the market. For a named offer the buyer
                // can decline instead, which deletes the offer.
                if (offer.market()) {
                    slots.setItem(22, RightsMenu.button(Items.OAK_DOOR,
                            Component.translatableWithFallback("grenzland.market.back",  "Zurück zum Grundstücksmarkt").withStyle(ChatFormatting.YELLOW), List.of()));
                    icons.put(22, "back");
                    actions.put(22, () -> openMarket(viewer, 0));
                } else {
                    slots.setItem(22, RightsMenu.button(Items.DYE.red(),
                            Component.translatableWithFallback("grenzland.sale.decline",  "Ablehnen").withStyle(ChatFormatting.RED), List.of()));
                    icons.put(22, "decline");
                    actions.put(22, () -> {
                        viewer.closeContainer();
                        withdraw(viewer, offer, true);
                    });
                }
            } else if (!viewer.getUUID().toString().equals(offer.seller())) {
                // Jemand anderes, der nicht kaufen darf: einfach zurück zum Markt.
                slots.setItem(22, RightsMenu.button(Items.OAK_DOOR,
                        Component.translatableWithFallback("grenzland.market.back",  "Zurück zum Grundstücksmarkt").withStyle(ChatFormatting.YELLOW), List.of()));
                icons.put(22, "back");
                actions.put(22, () -> openMarket(viewer, 0));
            } else {
                slots.setItem(22, RightsMenu.button(Items.DYE.red(),
                        Component.translatableWithFallback("grenzland.sale.withdraw",  "Angebot zurückziehen").withStyle(ChatFormatting.RED), List.of()));
                icons.put(22, "withdraw");
                actions.put(22, () -> {
                    viewer.closeContainer();
                    withdraw(viewer, offer, false);
                });
            }

            icons.forEach((slot, name) -> MenuPack.icon(viewer, name, slots.getItem(slot)));
            broadcastChanges();
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            // No redraw after actions, since every action here closes or replaces the menu.
            Runnable action = (player != viewer || slotId < 0 || slotId >= 27) ? null : actions.get(slotId);
            if (action != null) {
                action.run();
            }
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return player == viewer;
        }
    }

    /**
     * Removes the offer and informs the other party. If the offer is already gone it returns at
     * once, so a second click sends no duplicate messages.
     */
    private static void withdraw(ServerPlayer player, Offer offer, boolean declined) {
        MinecraftServer server = player.level().getServer();
        LandSale data = get(server);
        // remove returns null when the offer was already accepted, withdrawn, or expired and
        // purged.
        if (data.offers.remove(offer.id()) == null) {
            return;
        }
        data.setDirty();
        WebBridge.requestPush();
        GrenzlandState state = GrenzlandState.get(server);
        player.sendSystemMessage(Component.literal(declined ? "Angebot abgelehnt." : "Angebot zurückgezogen.")
                .withStyle(ChatFormatting.GRAY));
        // Die andere Seite erfährt es, wenn sie online ist; ein Markt-Angebot hat
        // keinen Käufer, dem man schreiben könnte.
        String otherId = declined ? offer.seller() : offer.buyer();
        // A market offer withdrawn by its seller has no buyer to notify. Otherwise the other party
        // is told only when online.
        ServerPlayer other = otherId.isEmpty() ? null
                : server.getPlayerList().getPlayer(UUID.fromString(otherId));
        if (other != null) {
            other.sendSystemMessage(Component.literal(declined
                            ? state.playerName(offer.buyer()) + " hat dein Grundstücks-Angebot "
                            + offer.id() + " abgelehnt."
                            : state.playerName(offer.seller()) + " hat das Grundstücks-Angebot "
                            + offer.id() + " zurückgezogen.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }
}
