/*
 * Runs a chest-style menu in which one player buys expander stones with configured currency items,
 * combines or splits stones, takes a once-per-day half-price offer, and opens the land market or
 * land sale screens. open() gathers the player's area size, price percent, co-owners and wheel
 * discount, builds the currency list and row count, and then constructs the menu. The constructor
 * maps slot numbers to purchases and conversions and draws everything through refresh(). Items
 * never move: clicked() routes a slot to buy, convert or buyDaily, each of which edits the
 * player's inventory and redraws. The client is then resynced so its view matches the server's
 * container again.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.LandSale;
import de.selleria.grenzland.border.StartAreas;
import de.selleria.grenzland.quest.QuestRewards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

/**
 * Shop: Erweiterungssteine gegen die konfigurierten Währungen kaufen,
 * Steine kombinieren oder teilen, dazu ein Tagesangebot und Knöpfe
 * für den Grundstücksmarkt und den Grundstücksverkauf.
 * Die Preise hängen von der Gebietsgröße ab (Rabatt oder Aufschlag)
 * und können durch das Glücksrad zusätzlich sinken.
 */
public class ShopMenu extends ChestMenu {

    /**
     * Caps the currency list. At two currencies per row, eight fill four rows, which with the top
     * and bottom rows makes the six-row maximum chest.
     */
    private static final int MAX_CURRENCIES = 8;
    // Obere Reihe: Markt, Verkauf, Info (Mitte) und Tagesangebot (rechts).
    private static final int DAILY_SLOT = 8;
    /**
     * Slots 0 and 1 lie in the top row, which the currency grid never uses because currency rows
     * start at row 1.
     */
    private static final int MARKET_SLOT = 0;
    private static final int SELL_SLOT = 1;
    // Minecraft-Zeitskala: 24000 Ticks pro Tag.
    private static final int TICKS_PER_DAY = 24_000;

    /**
     * One accepted payment item. Both arrays are indexed by tier-1, so tier must be 1 to 3 or the
     * access throws. prices are what is actually charged after adjustment; basePrices are the
     * configured values, each at least 1, used for the "normal" hint and the emerald conversion.
     */
    private record Currency(Item item, int[] prices, int[] basePrices) {
        int price(int tier) {
            return prices[tier - 1];
        }

        int basePrice(int tier) {
            return basePrices[tier - 1];
        }
    }

    /**
     * Binds a purchase slot to the currency it takes and the stone tier it gives.
     */
    private record Purchase(Currency currency, int tier) {
    }

    /**
     * Trades inputCount stones of inputTier for outputCount stones of outputTier. Both counts are
     * at least 1 because the constructor clamps the config values.
     */
    private record Convert(int inputTier, int inputCount, int outputTier, int outputCount) {
    }

    // Tagesangebot: price ist der halbe fullPrice; fullPrice ist der aktuelle Shop-Preis
    // inkl. Gebiets-Rabatt/Aufschlag und Glücksrad-Rabatt.
    private record DailyOffer(long day, Currency currency, int tier, int price, int fullPrice, int minutesLeft) {
    }

    /**
     * The one player this menu serves. Clicks from anyone else change nothing, and stillValid
     * rejects them.
     */
    private final ServerPlayer player;
    private final List<Currency> currencies;
    private final int rows;
    /**
     * Maps slot number to purchase offer. It is filled once in the constructor and read by
     * refresh() and clicked().
     */
    private final Map<Integer, Purchase> purchases = new HashMap<>();
    /**
     * Maps slot number to conversion. All of these slots are in the bottom row.
     */
    private final Map<Integer, Convert> converts = new HashMap<>();
    private final DailyOffer daily; // null, wenn das Tagesangebot abgeschaltet ist oder keine Währung verfügbar ist
    // Gebietsgröße des Spielers / gemeinsames Gebiet, Rabatt-Staffel (%) und
    // Mitbesitzer — für die Anzeige.
    private final int area;
    /**
     * Area price percent from ShopPricing. As areaLines shows, a negative value is a discount and
     * a positive one a surcharge.
     */
    private final int percent;
    /**
     * Co-owner names. An empty list means the area is shown as the player's own.
     */
    private final List<String> partners;
    // Extra-Rabatt vom Glücksrad (%, 0 = keiner) und wann er abläuft (ms).
    private final int wheelPercent;
    /**
     * Absolute end of the wheel discount in milliseconds. It is only used to display the remaining
     * time, which is recomputed on each redraw.
     */
    private final long wheelUntil;

    private ShopMenu(int id, Inventory inv, ServerPlayer player, List<Currency> currencies, int rows,
            int area, int percent, List<String> partners, int wheelPercent, long wheelUntil) {
        // The container has exactly 9 * rows slots and menuType(rows) picks the matching chest
        // type, so every slot number computed below stays inside the grid.
        super(menuType(rows), id, inv, new SimpleContainer(9 * rows), rows);
        this.player = player;
        this.currencies = currencies;
        this.rows = rows;
        this.area = area;
        this.percent = percent;
        this.partners = partners;
        this.wheelPercent = wheelPercent;
        this.wheelUntil = wheelUntil;
        // 2 Währungen pro Reihe, je 3 Stellen (nebeneinander) ab Spalte 1 bzw. 6.
        for (int i = 0; i < currencies.size(); i++) {
            // For currency index i, currency 0 takes row 1, columns 1-3 (slots 10, 11, 12) and
            // currency 1 takes columns 6-8 (slots 15, 16, 17). Currency 2 starts row 2 at slot 19.
            // Columns 0 and 5 stay free for the currency icons drawn in refresh().
            int row = 1 + i / 2;
            int firstColumn = (i % 2 == 0) ? 1 : 6;
            for (int tier = 1; tier <= 3; tier++) {
                purchases.put(row * 9 + firstColumn + tier - 1, new Purchase(currencies.get(i), tier));
            }
        }
        // Kombinieren unten: Stufe 1 -> 2, 2 -> 3, 1 -> 4;
        // Teilen: Stufe 2 -> 1, 3 -> 1 (Mengen aus der Konfiguration).
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // First slot of the bottom row. With 4 rows it is 27, so combining uses 28-30, splitting
        // uses 33-34, and 31 holds the combine info.
        int last = (rows - 1) * 9;
        // Math.max stops a zero or negative config value from making a conversion cost nothing or
        // yield nothing.
        converts.put(last + 1, new Convert(1, Math.max(1, cfg.combineToMedium), 2, 1));
        converts.put(last + 2, new Convert(2, Math.max(1, cfg.combineToLarge), 3, 1));
        converts.put(last + 3, new Convert(1, Math.max(1, cfg.lineStoneCost), 4, 1));
        converts.put(last + 6, new Convert(2, 1, 1, Math.max(1, cfg.splitMediumTo1x1)));
        converts.put(last + 7, new Convert(3, 1, 1, Math.max(1, cfg.splitLargeTo1x1)));
        // Rabatt oder Aufschlag gilt auch für das tägliche Angebot.
        daily = cfg.dailyOffer ? dailyOffer(player, currencies) : null;
        // Must run last, because it reads purchases, converts and daily, which all have to be set
        // first.
        refresh();
    }

    // Das tägliche Angebot: deterministisch aus dem Tag, für alle Spieler gleich.
    private static DailyOffer dailyOffer(ServerPlayer player, List<Currency> currencies) {
        // Guards the random index below, since nextInt(0) throws.
        if (currencies.isEmpty()) {
            return null;
        }
        long time = player.level().getServer().overworld().getOverworldClockTime();
        // floorDiv and floorMod round toward negative infinity, so the day number and the ticks
        // left stay consistent even for a negative clock value.
        long day = Math.floorDiv(time, (long) TICKS_PER_DAY);
        // The seed depends only on the day, so every menu opened that day draws the same tier and
        // currency index. The price still differs per player, because the list carries that
        // player's adjusted prices.
        Random random = new Random(day * 0x9E3779B97F4A7C15L + 1_735_552_634L);
        int roll = random.nextInt(100);
        // A roll of 0-59 gives tier 1 (60%), 60-89 gives tier 2 (30%) and 90-99 gives tier 3
        // (10%). The tier roll must come before the currency roll; swapping them changes every
        // day's offer.
        int tier = roll < 60 ? 1 : roll < 90 ? 2 : 3;
        Currency currency = currencies.get(random.nextInt(currencies.size()));
        int fullPrice = currency.price(tier);
        // Minuten bis zum nächsten Tag (1200 Ticks pro Minute).
        int minutesLeft = (int) Math.ceil((TICKS_PER_DAY - Math.floorMod(time, (long) TICKS_PER_DAY)) / 1200.0);
        // (fullPrice + 1) / 2 rounds half up, so a full price of 7 costs 4 and a full price of 1
        // still costs 1.
        return new DailyOffer(day, currency, tier, (fullPrice + 1) / 2, fullPrice, minutesLeft);
    }

    /**
     * Collects all per-player price inputs once, so the menu uses one consistent snapshot until it
     * is reopened.
     */
    public static void open(ServerPlayer player) {
        int area = StartAreas.areaSize(player);
        int percent = ShopPricing.percentFor(area, GrenzlandConfig.get().shopAreaTiers);
        List<String> partners = StartAreas.partners(player.level().getServer(), player.getUUID());
        // wheel[0] is the extra discount percent and wheel[1] its end time in ms, matching how the
        // constructor arguments use them.
        long[] wheel = Gluecksrad.shopDiscount(player);
        int wheelPercent = (int) wheel[0];
        List<Currency> currencies = availableCurrencies(percent, wheelPercent);
        // 1 Reihe oben (Markt, Verkauf, Info, Tagesangebot) + 1 Reihe je 2 Währungen
        // + unterste Reihe für das Kombinieren.
        int rows = 1 + (currencies.size() + 1) / 2 + 1;
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ShopMenu(id, inv, player, currencies, rows,
                area, percent, partners, wheelPercent, wheel[1]), Component.translatable("grenzland.shop.title")));
    }

    // Währungen aus der Konfiguration: nur gültige Items, ohne Doppelte, höchstens MAX_CURRENCIES.
    // Preise mit Gebiets-Rabatt/Aufschlag und danach dem Glücksrad-Rabatt.
    private static List<Currency> availableCurrencies(int areaPercent, int wheelPercent) {
        List<Currency> result = new ArrayList<>();
        for (GrenzlandConfig.ShopCurrency entry : GrenzlandConfig.get().shopPrices) {
            // A missing or unparsable id skips that entry instead of failing the whole list.
            Identifier id = entry.item == null ? null : Identifier.tryParse(entry.item);
            if (id == null) {
                continue;
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            // Air and items already in the list are skipped, so the first config entry for an item
            // wins.
            if (item.isEmpty() || item.get() == Items.AIR
                    || result.stream().anyMatch(c -> c.item() == item.get())) {
                continue;
            }
            // Base prices are clamped to at least 1 before any percent is applied.
            int[] base = { Math.max(1, entry.price1x1), Math.max(1, entry.price3x3),
                    Math.max(1, entry.price5x5) };
            int[] prices = new int[3];
            for (int tier = 0; tier < 3; tier++) {
                // The area percent is applied first, then the wheel percent with its sign flipped.
                // A negative percent lowers the price here, so the wheel discount reduces it.
                prices[tier] = ShopPricing.apply(ShopPricing.apply(base[tier], areaPercent), -wheelPercent);
            }
            result.add(new Currency(item.get(), prices, base));
            // Stops at MAX_CURRENCIES so the grid never needs more than six rows.
            if (result.size() >= MAX_CURRENCIES) {
                break;
            }
        }
        return result;
    }

    /**
     * Any count above 6 falls to the six-row type, though open() never produces more than 6.
     */
    private static MenuType<ChestMenu> menuType(int rows) {
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    /**
     * Redraws every slot from the player's current inventory counts. It runs after each successful
     * trade, so colors and "you have" lines follow the new balance.
     */
    private void refresh() {
        SimpleContainer container = (SimpleContainer) getContainer();
        // Every slot starts as a gray pane with a blank name, so cells no button claims show
        // nothing. The setItem calls that follow overwrite only their own slots.
        ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        for (int i = 0; i < container.getContainerSize(); i++) {
            container.setItem(i, filler.copy());
        }
        // Info mittig oben: welche Währungen sind akzeptiert + eigener Kontostand
        ItemStack info = new ItemStack(Items.EMERALD);
        info.set(DataComponents.CUSTOM_NAME,
                plain(Component.translatable("grenzland.shop.info_title").withStyle(ChatFormatting.GOLD)));
        List<Component> infoLines = new ArrayList<>();
        for (Currency currency : currencies) {
            infoLines.add(plain(Component.translatable("grenzland.shop.you_have", count(currency.item()),
                    name(currency.item())).withStyle(ChatFormatting.GRAY)));
        }
        // Eigene Steine (Stufe 1–3) für das Kombinieren
        for (int tier = 1; tier <= 3; tier++) {
            // Adds the player's stone counts for tiers 1 to 3, since those are the inputs the
            // bottom-row conversions need.
            Item stone = ModItems.expander(tier);
            infoLines.add(plain(Component.translatable("grenzland.shop.you_have", count(stone), name(stone))
                    .withStyle(ChatFormatting.DARK_AQUA)));
        }
        infoLines.add(plain(Component.translatable("grenzland.shop.info_hint").withStyle(ChatFormatting.DARK_GRAY)));
        infoLines.addAll(areaLines());
        info.set(DataComponents.LORE, new ItemLore(infoLines));
        container.setItem(4, info);

        // Markt-Knopf oben links: gemeinsamer Grundstücksmarkt (/verkaufen markt)
        int forSale = LandSale.marketCount(player.level().getServer());
        ItemStack market = new ItemStack(Items.FILLED_MAP);
        market.set(DataComponents.CUSTOM_NAME,
                plain(Component.translatableWithFallback("grenzland.market.shop_button",
                "Grundstücke kaufen (%s)", forSale).withStyle(ChatFormatting.GOLD)));
        market.set(DataComponents.LORE, new ItemLore(List.of(
                plain(Component.translatableWithFallback("grenzland.market.shop_button_1",
                "Grundstücke, die Spieler an alle verkaufen.").withStyle(ChatFormatting.GRAY)),
                plain(Component.translatableWithFallback("grenzland.market.shop_button_2",
                "Auch selbst verkaufen: /verkaufen markt").withStyle(ChatFormatting.GRAY)),
                plain(Component.translatableWithFallback("grenzland.market.shop_button_3",
                "Klick: Grundstücksmarkt öffnen").withStyle(ChatFormatting.DARK_GRAY)))));
        market.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, forSale > 0);
        container.setItem(MARKET_SLOT, market);

        // Verkauf-Knopf daneben: an alle (Markt) oder an einen bestimmten Spieler.
        ItemStack sell = new ItemStack(Items.BELL);
        sell.set(DataComponents.CUSTOM_NAME, plain(Component.translatableWithFallback(
                "grenzland.market.shop_sell", "Grundstück verkaufen").withStyle(ChatFormatting.GREEN)));
        sell.set(DataComponents.LORE, new ItemLore(List.of(
                plain(Component.translatableWithFallback("grenzland.market.shop_sell_1",
                "Dein Grundstück an alle (Grundstücksmarkt)").withStyle(ChatFormatting.GRAY)),
                plain(Component.translatableWithFallback("grenzland.market.shop_sell_2",
                "oder an einen bestimmten Spieler verkaufen.").withStyle(ChatFormatting.GRAY)),
                plain(Component.translatableWithFallback("grenzland.market.shop_sell_3",
                "Stell dich vorher auf dein Grundstück.").withStyle(ChatFormatting.GRAY)),
                plain(Component.translatableWithFallback("grenzland.market.shop_sell_4",
                "Klick: Verkauf starten").withStyle(ChatFormatting.DARK_GRAY)))));
        container.setItem(SELL_SLOT, sell);

        // Tagesangebot: einmal pro Person und Tag, bis zur nächsten Minecraft-Tageszeit 0.
        if (daily != null) {
            Item currency = daily.currency().item();
            boolean bought = GrenzlandState.get(player.level().getServer())
                    .boughtDailyOffer(player.getUUID(), daily.day());
            int have = count(currency);
            ItemStack offer = new ItemStack(ModItems.expander(daily.tier()));
            offer.set(DataComponents.CUSTOM_NAME,
                    plain(Component.translatable("grenzland.shop.daily_title").withStyle(ChatFormatting.GOLD)));
            List<Component> lines = new ArrayList<>();
            lines.add(plain(Component.translatable("grenzland.shop.daily_line", name(offer.getItem()), daily.price(),
                    name(currency), daily.fullPrice()).withStyle(ChatFormatting.YELLOW)));
            if (bought) {
                lines.add(plain(Component.translatable("grenzland.shop.daily_bought").withStyle(ChatFormatting.RED)));
            } else {
                lines.add(plain(Component.translatable("grenzland.shop.you_have", have, name(currency))
                        .withStyle(have >= daily.price() ? ChatFormatting.GREEN : ChatFormatting.RED)));
                lines.add(plain(Component.translatable("grenzland.shop.daily_once").withStyle(ChatFormatting.DARK_GRAY)));
            }
            lines.add(plain(Component.translatable("grenzland.shop.daily_next", daily.minutesLeft())
                    .withStyle(ChatFormatting.DARK_GRAY)));
            offer.set(DataComponents.LORE, new ItemLore(lines));
            // The glint marks the offer as still available.
            offer.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, !bought);
            container.setItem(DAILY_SLOT, offer);
        }
        for (int i = 0; i < currencies.size(); i++) {
            Currency currency = currencies.get(i);
            // Puts the icon in column 0 or 5, directly left of that currency's three tier slots
            // set up in the constructor.
            int slot = (1 + i / 2) * 9 + (i % 2 == 0 ? 0 : 5);
            ItemStack icon = new ItemStack(currency.item());
            icon.set(DataComponents.CUSTOM_NAME,
                    plain(Component.translatable("grenzland.shop.pay_with", name(currency.item()))
                            .withStyle(ChatFormatting.AQUA)));
            icon.set(DataComponents.LORE, new ItemLore(List.of(
                    plain(Component.translatable("grenzland.shop.rates", currency.price(1), currency.price(2),
                            currency.price(3)).withStyle(ChatFormatting.GRAY)))));
            container.setItem(slot, icon);
        }
        // HashMap iteration order does not matter, since each entry writes only its own slot.
        for (Map.Entry<Integer, Purchase> e : purchases.entrySet()) {
            Purchase p = e.getValue();
            int price = p.currency().price(p.tier());
            int have = count(p.currency().item());
            List<Component> lines = new ArrayList<>();
            lines.add(plain(Component.translatable("grenzland.shop.price", price, name(p.currency().item()))
                    .withStyle(ChatFormatting.YELLOW)));
            // Adds the configured base price, not the charged one, whenever some adjustment is
            // active.
            addNormalPrice(lines, p.currency().basePrice(p.tier()));
            lines.add(plain(Component.translatable("grenzland.shop.you_have", have, name(p.currency().item()))
                    .withStyle(have >= price ? ChatFormatting.GREEN : ChatFormatting.RED)));
            lines.add(plain(Component.translatable(have >= price ? "grenzland.shop.click_to_buy"
                    : "grenzland.shop.not_enough").withStyle(ChatFormatting.DARK_GRAY)));
            container.setItem(e.getKey(), offerStack(ModItems.expander(p.tier()), lines));
        }

        // Mittig unten: Info zu den Kombinieren-Feldern daneben
        ItemStack combineInfo = new ItemStack(Items.SMITHING_TABLE);
        combineInfo.set(DataComponents.CUSTOM_NAME,
                plain(Component.translatable("grenzland.shop.combine_title").withStyle(ChatFormatting.GOLD)));
        combineInfo.set(DataComponents.LORE, new ItemLore(List.of(
                plain(Component.translatable("grenzland.shop.combine_info").withStyle(ChatFormatting.GRAY)))));
        // Middle cell of the bottom row, between the combine slots on the left and the split slots
        // on the right.
        container.setItem((rows - 1) * 9 + 4, combineInfo);

        for (Map.Entry<Integer, Convert> e : converts.entrySet()) {
            Convert c = e.getValue();
            Item input = ModItems.expander(c.inputTier());
            Item output = ModItems.expander(c.outputTier());
            int have = count(input);
            ItemStack shown = offerStack(output, List.of(
                    plain(Component.translatable("grenzland.shop.combine_line", c.inputCount(), name(input),
                            c.outputCount(), name(output)).withStyle(ChatFormatting.YELLOW)),
                    plain(Component.translatable("grenzland.shop.you_have", have, name(input))
                            .withStyle(have >= c.inputCount() ? ChatFormatting.GREEN : ChatFormatting.RED)),
                    plain(Component.translatable(have >= c.inputCount() ? "grenzland.shop.click_to_combine"
                            : "grenzland.shop.not_enough").withStyle(ChatFormatting.DARK_GRAY))));
            // Der Anzeige-Stack zeigt die ausgegebene Menge (höchstens einen vollen Stapel).
            shown.setCount(Math.min(c.outputCount(), shown.getMaxStackSize()));
            container.setItem(e.getKey(), shown);
        }
        // Sends the changed slots to the client immediately.
        broadcastChanges();
    }

    // Gebietsgrößen-Zeilen für die Info-Zelle: eigenes oder gemeinsames Gebiet
    // (mit Mitbesitzern), dazu Rabatt/Aufschlag, Glücksrad-Rabatt und die Preisstaffel.
    private List<Component> areaLines() {
        List<Component> lines = new ArrayList<>();
        // A non-empty partner list switches to the shared-area text with the names joined by
        // commas.
        Component size = partners.isEmpty()
                ? Component.translatableWithFallback("grenzland.shop.area",
                        "Dein Gebiet: %s Blöcke", area)
                : Component.translatableWithFallback("grenzland.shop.area_shared",
                        "Gemeinsames Gebiet (mit %s): %s Blöcke",
                        String.join(", ", partners), area);
        lines.add(plain(size.copy().withStyle(ChatFormatting.WHITE)));
        if (percent < 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.discount",
                    "%s %% Rabatt auf alle Preise", -percent).withStyle(ChatFormatting.GREEN)));
        } else if (percent > 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.surcharge",
                    "%s %% Aufschlag auf alle Preise", percent).withStyle(ChatFormatting.RED)));
        } else {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.normal_price",
                    "Normale Preise").withStyle(ChatFormatting.GRAY)));
        }
        if (wheelPercent > 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.extra_discount",
                    "Extra-Rabatt: %s %% (noch %s)", wheelPercent, Gluecksrad.duration(
                            wheelUntil - System.currentTimeMillis())).withStyle(ChatFormatting.GREEN)));
        }
        List<GrenzlandConfig.ShopTier> tiers = GrenzlandConfig.get().shopAreaTiers;
        // A null or empty tier list leaves out the price-table line.
        if (tiers != null && !tiers.isEmpty()) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.area_rules",
                    "Preise nach Gebietsgröße: %s", ShopPricing.describe(tiers))
                    .withStyle(ChatFormatting.DARK_GRAY)));
        }
        return lines;
    }

    // Bei angewandtem Rabatt/Aufschlag den Standardpreis ohne Gebiets- und Glückseffekt zeigen.
    private void addNormalPrice(List<Component> lines, int normal) {
        // Shows the base price whenever either the area or the wheel percent is nonzero. With a
        // discount of 0 and a wheel of 0, charged and base prices are the same, so the hint is
        // left out.
        if (percent != 0 || wheelPercent != 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.normal",
                    "(normal %s)", normal).withStyle(ChatFormatting.DARK_GRAY)));
        }
    }

    /**
     * Sets only the lore; the stack keeps the item's default name.
     */
    private static ItemStack offerStack(Item item, List<Component> lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /**
     * Uses a translatable key, so each client shows the name in its own language.
     */
    private static Component name(Item item) {
        return Component.translatable(item.getDescriptionId());
    }

    /**
     * Turns off italics, which the client applies by default to custom names and lore.
     */
    private static Component plain(MutableComponent text) {
        return text.withStyle(style -> style.withItalic(false));
    }

    /**
     * Replaces the chest's click handling and never calls super, so no item can be taken, placed
     * or swapped; every slot acts only as a button.
     */
    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player clicker) {
        // Clicks from any other player skip straight to the resync at the end.
        if (clicker == player) {
            if (slotId == MARKET_SLOT) {
                // The market and sell buttons hand off to LandSale and return without resyncing
                // this menu.
                LandSale.openMarket(player, 0); // Markt-Knopf: Grundstücksmarkt
                return;
            }
            if (slotId == SELL_SLOT) {
                LandSale.openSell(player); // Verkauf-Knopf: Verkauf starten
                return;
            }
            // The daily slot acts only when an offer exists. Otherwise it holds a filler with no
            // purchase or conversion mapped, so the click does nothing but resync.
            if (slotId == DAILY_SLOT && daily != null) {
                buyDaily();
                sendAllDataToRemote();
                return;
            }
            // A slot is in at most one map: purchase slots lie in the currency rows and conversion
            // slots in the bottom row.
            Purchase purchase = purchases.get(slotId);
            Convert convert = converts.get(slotId);
            if (purchase != null) {
                buy(purchase);
            } else if (convert != null) {
                convert(convert);
            }
        }
        // Jeder Klick setzt die Anzeige beim Client zurück (keine Items verschiebbar).
        sendAllDataToRemote();
    }

    /**
     * The steps run in order: check the balance, take the payment, credit the server balance, hand
     * over the stone, notify, then redraw. A refusal returns before anything changes.
     */
    private void buy(Purchase purchase) {
        Item currency = purchase.currency().item();
        int price = purchase.currency().price(purchase.tier());
        if (count(currency) < price) {
            refuse(price, currency);
            return;
        }
        remove(currency, price);
        // Smaragdwert des Kaufs als Server-Guthaben verbuchen.
        LandSale.addServerCredit(player.level().getServer(), player.getUUID(),
                emeraldValue(purchase.currency(), purchase.tier(), price));
        ItemStack stone = new ItemStack(ModItems.expander(purchase.tier()));
        // The name is read before the stack is handed over, because the inventory may merge it
        // into existing stacks and leave it empty.
        Component stoneName = stone.getHoverName();
        // Stones that don't fit are dropped at the player by this vanilla method rather than lost.
        player.getInventory().placeItemBackInInventory(stone);
        player.sendSystemMessage(Component.translatable("grenzland.shop.bought", stoneName, price, name(currency))
                .withStyle(ChatFormatting.GREEN));
        playSound(true);
        // Kaufen zählt für die Quest "grenzhandel".
        de.selleria.grenzland.quest.QuestRewards.grant(player, "grenzhandel");
        refresh();
    }

    /**
     * Conversions move no currency, so unlike buy they credit no server balance and report no
     * quest progress.
     */
    private void convert(Convert convert) {
        Item input = ModItems.expander(convert.inputTier());
        Item output = ModItems.expander(convert.outputTier());
        if (count(input) < convert.inputCount()) {
            refuse(convert.inputCount(), input);
            return;
        }
        // Removal happens only after the count check, so the full inputCount is present.
        remove(input, convert.inputCount());
        player.getInventory().placeItemBackInInventory(new ItemStack(output, convert.outputCount()));
        player.sendSystemMessage(Component.translatable("grenzland.shop.combined", convert.inputCount(), name(input),
                convert.outputCount(), name(output)).withStyle(ChatFormatting.AQUA));
        playSound(true);
        refresh();
    }

    private void buyDaily() {
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        // The once-per-day flag is checked before the balance, so a repeat click gets the "already
        // bought" message even with enough currency.
        if (state.boughtDailyOffer(player.getUUID(), daily.day())) {
            player.sendOverlayMessage(Component.translatable("grenzland.shop.daily_bought")
                    .withStyle(ChatFormatting.RED));
            playSound(false);
            return;
        }
        Item currency = daily.currency().item();
        if (count(currency) < daily.price()) {
            refuse(daily.price(), currency);
            return;
        }
        remove(currency, daily.price());
        // The flag is stored right after payment and before the stone is given, keyed by player
        // UUID and the offer's day.
        state.setDailyOfferBought(player.getUUID(), daily.day());
        LandSale.addServerCredit(player.level().getServer(), player.getUUID(),
                emeraldValue(daily.currency(), daily.tier(), daily.price()));
        ItemStack stone = new ItemStack(ModItems.expander(daily.tier()));
        Component stoneName = stone.getHoverName();
        player.getInventory().placeItemBackInInventory(stone);
        player.sendSystemMessage(Component.translatable("grenzland.shop.bought",
                stoneName, daily.price(), name(currency)).withStyle(ChatFormatting.GOLD));
        playSound(true);
        // Tagesangebot kaufen zählt ebenfalls für die Quest "grenzhandel".
        de.selleria.grenzland.quest.QuestRewards.grant(player, "grenzhandel");
        refresh();
    }

    // Gutschrift in Smaragd-Äquivalenten: bezahlte Menge × Smaragd-Grundpreis
    // derselben Stufe / Grundpreis der Währung; 0, wenn Smaragde keine Währung sind.
    private long emeraldValue(Currency currency, int tier, int paid) {
        // If emerald is a currency, bases 10 (emerald) and 2 (diamond) at that tier make 3
        // diamonds credit 3 * 10 / 2 = 15. Integer division truncates, so 1 diamond against bases
        // 5 and 2 credits 2.
        if (currency.item() == Items.EMERALD) {
            return paid;
        }
        for (Currency c : currencies) {
            if (c.item() == Items.EMERALD) {
                // The long cast before multiplying keeps a large payment from overflowing int.
                // Math.max adds a second guard against dividing by zero.
                return (long) paid * c.basePrice(tier) / Math.max(1, currency.basePrice(tier));
            }
        }
        return 0L;
    }

    /**
     * Sends an action-bar message and a failure sound. No inventory or state changes.
     */
    private void refuse(int needed, Item item) {
        player.sendOverlayMessage(Component.translatable("grenzland.shop.not_enough_msg",
                needed, name(item)).withStyle(ChatFormatting.RED));
        playSound(false);
    }

    private void playSound(boolean success) {
        // A null player argument makes the sound play for everyone nearby, including this player.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                success ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /**
     * Sums matching items over every slot the inventory reports. stack.is(item) compares only the
     * item type, so stacks with custom components count too.
     */
    private int count(Item item) {
        Inventory inv = player.getInventory();
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Takes from the lowest slot index upward and stops as soon as amount reaches 0. Callers check
     * count() first, so the whole amount is available.
     */
    private void remove(Item item, int amount) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                int take = Math.min(amount, stack.getCount());
                stack.shrink(take);
                amount -= take;
            }
        }
        // Marks the inventory changed so the removals are synced and saved.
        inv.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes shift-click move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu for any other player, and for the owner once dead.
        return player == this.player && player.isAlive();
    }
}
