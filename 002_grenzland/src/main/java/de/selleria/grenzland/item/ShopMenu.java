/*
 * Builds and runs a server-side chest menu where one player buys expander items with configured
 * currencies and combines or splits expanders they already carry. Opening the menu reads the area
 * size, the area-based percent and the currency list, and sizes the chest so every currency fits.
 * The constructor maps fixed slot numbers to purchase and conversion actions and rolls the daily
 * offer. clicked routes each click on a mapped slot to a handler, which checks the inventory,
 * pays, grants the items and then calls refresh to redraw every slot. The daily offer is recorded
 * in the shared server state so it can be bought once per player per game day.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.StartAreas;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Grenzhändler-GUI: Oben stehen Infos und das Angebot des Tages, darunter die verfügbaren
 * Währungen (je zwei pro Zeile), jede in drei Stufen (1×1, 3×3, 5×5). Die Preise kommen
 * aus der Config; weitere Währungen lassen sich dort eintragen — die GUI wird dann
 * automatisch größer. Unten lassen sich Expander zusammenlegen oder aufteilen.
 *
 * <p>Preise passen sich an die Gebietsgröße an (Rabatt/Aufschlag in Prozent, einstellbar
 * je Gebietsgröße).
 */
public class ShopMenu extends ChestMenu {

    /**
     * Capping the list at eight keeps the row count at 1 + 4 + 1 = 6 at most, which is the largest
     * generic chest type that menuType can return.
     */
    private static final int MAX_CURRENCIES = 8;
    /** Slot des „Angebot des Tages“ oben rechts (Reihe 0). */
    private static final int DAILY_SLOT = 8;
    /** Spielzeit-Ticks pro Tag/Nacht-Zyklus (= 20 min echte Zeit). */
    private static final int TICKS_PER_DAY = 24000;

    /**
     * Only this player's clicks trigger actions, and only this player keeps the menu valid.
     */
    private final ServerPlayer player;
    private final List<Currency> currencies;
    /**
     * Row count the chest was built with; the last row (rows - 1) holds the combine controls.
     */
    private final int rows;

    /** Eine Bezahlwährung mit 1×1/3×3/5×5-Preis (index 0..2) und jeweiligem Grundpreis. */
    private record Currency(net.minecraft.world.item.Item item, int[] prices, int[] basePrices) {
        int price(int tier) { return prices[tier - 1]; }
        int basePrice(int tier) { return basePrices[tier - 1]; }
    }

    private record Purchase(Currency currency, int tier) {}

    private record Convert(int inputTier, int inputCount, int outputTier, int outputCount) {}

    /** Das „Angebot des Tages“: ein günstiger Expander, der noch so viele Minuten gilt. */
    private record DailyOffer(long day, Currency currency, int tier, int price, int fullPrice, int minutesLeft) {}

    /**
     * Slot index to action, filled once in the constructor and looked up on every click; the slot
     * sets of this map, the conversion map and DAILY_SLOT never overlap.
     */
    private final Map<Integer, Purchase> purchases = new HashMap<>();
    private final Map<Integer, Convert> converts = new HashMap<>();
    /**
     * Null when the daily offer is disabled or no currency exists; computed once at open, so its
     * minutes-left value does not change while the menu stays open.
     */
    private final DailyOffer daily;

    // Preis-Info (für die Beschriftung)
    private final int area;
    private final int percent;
    private final List<String> partners;

    private ShopMenu(int id, Inventory inv, ServerPlayer player, List<Currency> currencies, int rows,
                     int area, int percent, List<String> partners) {
        // The container needs 9 * rows slots, and menuType has to return the matching type, or the
        // client shows a chest of the wrong height.
        super(menuType(rows), id, inv, new SimpleContainer(9 * rows), rows);
        this.player = player;
        this.currencies = currencies;
        this.rows = rows;
        this.area = area;
        this.percent = percent;
        this.partners = partners;

        // Je zwei Währungen pro Zeile (links ab Spalte 1, rechts ab Spalte 6), daneben die drei Preisstufen.
        for (int i = 0; i < currencies.size(); i++) {
            // Example: currency i = 3 lands in row 2, right half, so its buttons take slots 2 * 9
            // + 6 + 0..2 = 24, 25, 26.
            int row = 1 + (i / 2);
            int startCol = (i % 2 == 0) ? 1 : 6;
            for (int tier = 1; tier <= 3; tier++) {
                purchases.put(row * 9 + startCol + (tier - 1), new Purchase(currencies.get(i), tier));
            }
        }

        GrenzlandConfig cfg = GrenzlandConfig.get();
        // First slot of the bottom row; with 4 rows that is slot 27, so the combine buttons sit at
        // 28, 29, 30, 33 and 34.
        int combine = (rows - 1) * 9;
        // links: zusammenlegen
        converts.put(combine + 1, new Convert(1, Math.max(1, cfg.combineToMedium), 2, 1));  // kleine → mittlere
        converts.put(combine + 2, new Convert(2, Math.max(1, cfg.combineToLarge), 3, 1));   // mittlere → große
        converts.put(combine + 3, new Convert(1, Math.max(1, cfg.lineStoneCost), 4, 1));    // kleine → Linienstein
        // rechts: größere in kleine aufteilen
        converts.put(combine + 6, new Convert(2, 1, 1, Math.max(1, cfg.splitMediumTo1x1)));
        converts.put(combine + 7, new Convert(3, 1, 1, Math.max(1, cfg.splitLargeTo1x1)));

        // Must run before refresh, which reads daily to draw slot 8.
        this.daily = cfg.dailyOffer ? dailyOffer(player, currencies) : null;

        // Fills the container now so the first view already shows every button.
        refresh();
    }

    /**
     * Baut das heutige Zufallsangebot — deterministisch aus dem Spieltag. Zufällig sind
     * nur Stufe (oft klein) und Währung; der Aktionspreis ist die aufgerundete
     * <em>Hälfte</em> des vollen Preises.
     */
    private static DailyOffer dailyOffer(ServerPlayer player, List<Currency> currencies) {
        // Without a currency the offer has nothing to price, and nextInt(0) would throw.
        if (currencies.isEmpty()) {
            return null;
        }
        // The day index comes from the overworld clock, so every player sees the same offer on the
        // same day.
        long time = player.level().getServer().overworld().getOverworldClockTime();
        long day = Math.floorDiv(time, TICKS_PER_DAY);
        // Seeding with the day gives the same tier and currency each time the menu is opened
        // within that day.
        Random rnd = new Random(day * 0x9E3779B97F4A7C15L + 1735552634L);
        // Stufe gewichtet wählen: klein 60 %, mittel 30 %, groß 10 %
        int roll = rnd.nextInt(100);
        // Example: roll 0..59 gives tier 1, 60..89 tier 2, 90..99 tier 3.
        int tier = roll < 60 ? 1 : roll < 90 ? 2 : 3;
        Currency cur = currencies.get(rnd.nextInt(currencies.size()));
        // halber Preis, aufgerundet
        int full = cur.price(tier);
        // Adding 1 before dividing rounds up: a full price of 5 becomes 3, and 4 becomes 2.
        int half = (full + 1) / 2;
        // 1200 ticks make one real minute. Example: time 30000 is 6000 ticks into day 1, leaving
        // 18000 ticks, so 15 minutes.
        int minutesLeft = (int) Math.ceil((TICKS_PER_DAY - Math.floorMod(time, TICKS_PER_DAY)) / 1200.0);
        return new DailyOffer(day, cur, tier, half, full, minutesLeft);
    }

    /** Öffnet die Händler-GUI vor diesem Spieler. */
    public static void open(ServerPlayer player) {
        int area = StartAreas.areaSize(player);
        // ShopPricing takes the first tier whose maxArea covers the area (a negative maxArea
        // matches any area), clamps its percent to -90..500, and gives 0 when nothing matches.
        int percent = ShopPricing.percentFor(area, GrenzlandConfig.get().shopAreaTiers);
        List<String> partners = StartAreas.partners(player.level().getServer(), player.getUUID());
        List<Currency> currencies = availableCurrencies(percent);
        // Zeilen: 1 (Info/Tag) + eine Angebotszeile je zwei Währungen + Kombinieren
        int rows = 1 + (currencies.size() + 1) / 2 + 1;
        // The factory uses the captured server player and the values computed above rather than
        // its own player argument.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ShopMenu(id, inv, player, currencies, rows, area, percent, partners),
                Component.translatable("grenzland.shop.title")));
    }

    /** Liest die Währungen aus der Config (gültige, nicht doppelte, bis max. {@link #MAX_CURRENCIES}). */
    private static List<Currency> availableCurrencies(int percent) {
        List<Currency> out = new ArrayList<>();
        for (GrenzlandConfig.ShopCurrency entry : GrenzlandConfig.get().shopPrices) {
            // A missing or unparseable item id turns into null and the entry is skipped.
            Identifier id = entry.item == null ? null : Identifier.tryParse(entry.item);
            if (id == null) {
                continue;
            }
            Optional<net.minecraft.world.item.Item> item = BuiltInRegistries.ITEM.getOptional(id);
            // Unknown ids, air and items already in the list are dropped, so the first valid entry
            // for an item wins.
            if (item.isEmpty() || item.get() == Items.AIR || out.stream().anyMatch(c -> c.item() == item.get())) {
                continue;
            }
            // Base prices are forced to at least 1, and the unmodified values are kept for the
            // "normal price" line.
            int[] base = {Math.max(1, entry.price1x1), Math.max(1, entry.price3x3), Math.max(1, entry.price5x5)};
            // Gebietsabhängiger Rabatt/Aufschlag auf den Grundpreis
            int[] prices = new int[3];
            for (int i = 0; i < 3; i++) {
                // Example: base 10 at -25 % is 7.5, rounded to 8; at +25 % it is 12.5, rounded up
                // to 13 and then raised to the even 14.
                prices[i] = ShopPricing.apply(base[i], percent);
            }
            out.add(new Currency(item.get(), prices, base));
            // Later config entries beyond the limit are ignored.
            if (out.size() >= MAX_CURRENCIES) {
                break;
            }
        }
        return out;
    }

    /**
     * Row counts outside 1..5 all map to the six-row type, which fits the maximum of six rows that
     * open can produce.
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

    /** Baut die Schaltflächen und Infos neu auf (nach jedem Kauf). */
    private void refresh() {
        // The menu was built over a SimpleContainer, so this cast matches what the constructor
        // passed in.
        SimpleContainer c = (SimpleContainer) getContainer();
        // Every slot is first filled with a blank-named pane so that slots without a button show a
        // neutral background.
        ItemStack bg = new ItemStack(Items.STAINED_GLASS_PANE.gray());
        bg.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        for (int i = 0; i < c.getContainerSize(); i++) {
            // Each slot gets its own copy, so changing one stack never affects the others.
            c.setItem(i, bg.copy());
        }

        // Info-Schild: was ich besitze + Hinweis aufs Zusammenlegen
        ItemStack info = new ItemStack(Items.EMERALD);
        info.set(DataComponents.CUSTOM_NAME, plain(
                Component.translatable("grenzland.shop.info_title").withStyle(ChatFormatting.GOLD)));
        List<Component> infoLore = new ArrayList<>();
        for (Currency cur : currencies) {
            // Counts are read live from the inventory, so the values shown are current after each
            // refresh.
            infoLore.add(plain(Component.translatable("grenzland.shop.you_have", count(cur.item()), name(cur.item()))
                    .withStyle(ChatFormatting.GRAY)));
        }
        // zusätzlich, was man schon an Expander-Erde trägt
        for (int t = 1; t <= 3; t++) {
            // Only tiers 1..3 are listed here, matching the purchasable sizes.
            net.minecraft.world.item.Item exp = ModItems.expander(t);
            infoLore.add(plain(Component.translatable("grenzland.shop.you_have", count(exp), name(exp))
                    .withStyle(ChatFormatting.DARK_AQUA)));
        }
        infoLore.add(plain(Component.translatable("grenzland.shop.info_hint").withStyle(ChatFormatting.DARK_GRAY)));
        infoLore.addAll(areaLines());
        info.set(DataComponents.LORE, new ItemLore(infoLore));
        // Slot 4 is the centre of the top row, between the blank slots and DAILY_SLOT.
        c.setItem(4, info);

        // Angebot des Tages (Zeile 0, rechts): reduziert, ein Mal am Tag
        if (daily != null) {
            net.minecraft.world.item.Item cur = daily.currency().item();
            // The bought flag lives in the shared server state, so it stays set when the menu is
            // reopened the same day.
            boolean boughtToday = GrenzlandState.get(player.level().getServer())
                    .boughtDailyOffer(player.getUUID(), daily.day());
            int have = count(cur);
            ItemStack offer = new ItemStack(ModItems.expander(daily.tier()));
            offer.set(DataComponents.CUSTOM_NAME, plain(
                    Component.translatable("grenzland.shop.daily_title").withStyle(ChatFormatting.GOLD)));
            List<Component> lore = new ArrayList<>();
            lore.add(plain(Component.translatable("grenzland.shop.daily_line", name(offer.getItem()),
                    daily.price(), name(cur), daily.fullPrice()).withStyle(ChatFormatting.YELLOW)));
            if (boughtToday) {
                lore.add(plain(Component.translatable("grenzland.shop.daily_bought").withStyle(ChatFormatting.RED)));
            } else {
                lore.add(plain(Component.translatable("grenzland.shop.you_have", have, name(cur))
                        .withStyle(have >= daily.price() ? ChatFormatting.GREEN : ChatFormatting.RED)));
                lore.add(plain(Component.translatable("grenzland.shop.daily_once").withStyle(ChatFormatting.DARK_GRAY)));
            }
            lore.add(plain(Component.translatable("grenzland.shop.daily_next", daily.minutesLeft())
                    .withStyle(ChatFormatting.DARK_GRAY)));
            offer.set(DataComponents.LORE, new ItemLore(lore));
            // The glint is shown only while the offer is still available today.
            offer.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, !boughtToday);
            c.setItem(DAILY_SLOT, offer);
        }

        // Währungen, je zwei pro Zeile (Spalte 0 und 5)
        for (int i = 0; i < currencies.size(); i++) {
            Currency cur = currencies.get(i);
            // Currency icons sit in columns 0 and 5, directly left of the three buy buttons the
            // constructor placed at columns 1..3 and 6..8.
            int slot = (1 + i / 2) * 9 + (i % 2 == 0 ? 0 : 5);
            ItemStack show = new ItemStack(cur.item());
            show.set(DataComponents.CUSTOM_NAME, plain(Component.translatable("grenzland.shop.pay_with", name(cur.item()))
                    .withStyle(ChatFormatting.AQUA)));
            show.set(DataComponents.LORE, new ItemLore(List.of(plain(Component.translatable(
                    "grenzland.shop.rates", cur.price(1), cur.price(2), cur.price(3)).withStyle(ChatFormatting.GRAY)))));
            c.setItem(slot, show);
        }

        // Kauf-Schaltflächen (1×1, 3×3, 5×5)
        for (Map.Entry<Integer, Purchase> e : purchases.entrySet()) {
            Purchase p = e.getValue();
            int price = p.currency().price(p.tier());
            int have = count(p.currency().item());
            List<Component> lore = new ArrayList<>();
            lore.add(plain(Component.translatable("grenzland.shop.price", price, name(p.currency().item()))
                    .withStyle(ChatFormatting.YELLOW)));
            // Adds the base price only when a discount or surcharge applies.
            addNormalPrice(lore, p.currency().basePrice(p.tier()));
            lore.add(plain(Component.translatable("grenzland.shop.you_have", have, name(p.currency().item()))
                    .withStyle(have >= price ? ChatFormatting.GREEN : ChatFormatting.RED)));
            lore.add(plain((have >= price
                    ? Component.translatable("grenzland.shop.click_to_buy")
                    : Component.translatable("grenzland.shop.not_enough")).withStyle(ChatFormatting.DARK_GRAY)));
            // The button shows the expander it sells, with its price and affordability in the
            // lore.
            c.setItem(e.getKey(), offerStack(ModItems.expander(p.tier()), lore));
        }

        // Kombinieren in der untersten Zeile: Infoschild + Optionen
        ItemStack combInfo = new ItemStack(Items.SMITHING_TABLE);
        combInfo.set(DataComponents.CUSTOM_NAME, plain(
                Component.translatable("grenzland.shop.combine_title").withStyle(ChatFormatting.GOLD)));
        combInfo.set(DataComponents.LORE, new ItemLore(List.of(plain(
                Component.translatable("grenzland.shop.combine_info").withStyle(ChatFormatting.GRAY)))));
        // Centre of the bottom row, between the combine buttons (columns 1..3) and the split
        // buttons (columns 6..7).
        c.setItem((rows - 1) * 9 + 4, combInfo);

        for (Map.Entry<Integer, Convert> e : converts.entrySet()) {
            Convert cv = e.getValue();
            net.minecraft.world.item.Item from = ModItems.expander(cv.inputTier());
            net.minecraft.world.item.Item to = ModItems.expander(cv.outputTier());
            // Affordability for conversions is measured in input expanders, not in a currency.
            int have = count(from);
            ItemStack show = offerStack(to, List.of(
                    plain(Component.translatable("grenzland.shop.combine_line",
                            cv.inputCount(), name(from), cv.outputCount(), name(to)).withStyle(ChatFormatting.YELLOW)),
                    plain(Component.translatable("grenzland.shop.you_have", have, name(from))
                            .withStyle(have >= cv.inputCount() ? ChatFormatting.GREEN : ChatFormatting.RED)),
                    plain((have >= cv.inputCount()
                            ? Component.translatable("grenzland.shop.click_to_combine")
                            : Component.translatable("grenzland.shop.not_enough")).withStyle(ChatFormatting.DARK_GRAY))));
            // The stack count shows how many items come out, capped at the item's stack limit
            // because a stack can show no more.
            show.setCount(Math.min(cv.outputCount(), show.getMaxStackSize()));
            c.setItem(e.getKey(), show);
        }

        // Pushes the redrawn slots to the client right away.
        broadcastChanges();
    }

    /** Erklärungstext für Infoschild: Gebietsgröße, ggf. Partner und der Preis-Rabatt/-Aufschlag. */
    private List<Component> areaLines() {
        List<Component> lines = new ArrayList<>();
        // With partners the area is described as shared and their names are joined with commas.
        Component area = partners.isEmpty()
                ? Component.translatableWithFallback("grenzland.shop.area", "Dein Gebiet: %s Blöcke", this.area)
                : Component.translatableWithFallback("grenzland.shop.area_shared",
                "Gemeinsames Gebiet (mit %s): %s Blöcke", String.join(", ", partners), this.area);
        lines.add(plain(area.copy().withStyle(ChatFormatting.WHITE)));
        // Negative percent is shown as a positive discount, so -20 reads "20 % Rabatt".
        if (percent < 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.discount",
                    "%s %% Rabatt auf alle Preise", -percent).withStyle(ChatFormatting.GREEN)));
        } else if (percent > 0) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.surcharge",
                    "%s %% Aufschlag auf alle Preise", percent).withStyle(ChatFormatting.RED)));
        } else {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.normal_price", "Normale Preise")
                    .withStyle(ChatFormatting.GRAY)));
        }
        // The tier summary is added only when tiers are configured; describe stops after the first
        // catch-all tier.
        List<GrenzlandConfig.ShopTier> tiers = GrenzlandConfig.get().shopAreaTiers;
        if (tiers != null && !tiers.isEmpty()) {
            lines.add(plain(Component.translatableWithFallback("grenzland.shop.area_rules",
                    "Preise nach Gebietsgröße: %s", ShopPricing.describe(tiers))
                    .withStyle(ChatFormatting.DARK_GRAY)));
        }
        return lines;
    }

    /** Zeigt den unveränderten Grundpreis, falls er durch Rabatt/Aufschlag abweicht. */
    private void addNormalPrice(List<Component> lore, int basePrice) {
        // With 0 percent the shown price already equals the base price, so no extra line is
        // needed.
        if (percent != 0) {
            lore.add(plain(Component.translatableWithFallback("grenzland.shop.normal",
                    "(normal %s)", basePrice).withStyle(ChatFormatting.DARK_GRAY)));
        }
    }

    /** Baut einen GUI-Eintrag mit Status in der Beschreibung. */
    private static ItemStack offerStack(net.minecraft.world.item.Item item, List<Component> lore) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.LORE, new ItemLore(lore));
        return s;
    }

    private static Component name(net.minecraft.world.item.Item item) {
        return Component.translatable(item.getDescriptionId());
    }

    /** Entfernt die standardmäßige kursive Darstellung von Lore-Text. */
    private static Component plain(net.minecraft.network.chat.MutableComponent c) {
        // Item lore is italic unless that is turned off, so every lore line passes through here.
        return c.withStyle(s -> s.withItalic(false));
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player clicker) {
        // Clicks never reach the super implementation, so no item can be taken out of or put into
        // the menu; only mapped slots trigger actions.
        if (clicker == player) {
            if (slotId == DAILY_SLOT && daily != null) {
                buyDaily();
                // Returns early so the daily slot is never looked up in the other two maps.
                sendAllDataToRemote();
                return;
            }
            Purchase p = purchases.get(slotId);
            Convert cv = converts.get(slotId);
            if (p != null) {
                buy(p);
            } else if (cv != null) {
                convert(cv);
            }
        }
        // Resends the full menu state after every click, so the client never keeps a stack it
        // picked up locally.
        sendAllDataToRemote();
    }

    private void buy(Purchase p) {
        net.minecraft.world.item.Item pay = p.currency().item();
        int price = p.currency().price(p.tier());
        // remove does not check for shortage, so the balance has to be verified here before
        // anything is taken.
        if (count(pay) < price) {
            refuse(price, pay);
            return;
        }
        remove(pay, price);
        ItemStack grant = new ItemStack(ModItems.expander(p.tier()));
        // Read before the stack is handed over, since adding it to the inventory may merge it
        // away.
        Component name = grant.getHoverName();
        player.getInventory().placeItemBackInInventory(grant);
        player.sendSystemMessage(Component.translatable("grenzland.shop.bought", name, price, name(pay))
                .withStyle(ChatFormatting.GREEN));
        playSound(true);
        // Runs only after a successful purchase, both normal and daily; conversions do not call
        // it.
        de.selleria.grenzland.quest.QuestRewards.grant(player, "grenzhandel");
        refresh();
    }

    private void convert(Convert cv) {
        net.minecraft.world.item.Item from = ModItems.expander(cv.inputTier());
        net.minecraft.world.item.Item to = ModItems.expander(cv.outputTier());
        if (count(from) < cv.inputCount()) {
            refuse(cv.inputCount(), from);
            return;
        }
        remove(from, cv.inputCount());
        // Hands out all outputCount items in a single stack.
        player.getInventory().placeItemBackInInventory(new ItemStack(to, cv.outputCount()));
        player.sendSystemMessage(Component.translatable("grenzland.shop.combined",
                cv.inputCount(), name(from), cv.outputCount(), name(to)).withStyle(ChatFormatting.AQUA));
        playSound(true);
        refresh();
    }

    /** Erledigt den heutigen Zufallskauf — höchstens ein Mal pro Spieler und Tag. */
    private void buyDaily() {
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        // Checked first, so a repeat attempt on the same day is refused even when the player could
        // pay.
        if (state.boughtDailyOffer(player.getUUID(), daily.day())) {
            player.sendOverlayMessage(
                    Component.translatable("grenzland.shop.daily_bought").withStyle(ChatFormatting.RED));
            playSound(false);
            return;
        }
        net.minecraft.world.item.Item pay = daily.currency().item();
        if (count(pay) < daily.price()) {
            refuse(daily.price(), pay);
            return;
        }
        remove(pay, daily.price());
        // Marked only after payment succeeds, so an attempt that fails for lack of funds does not
        // use up the day.
        state.setDailyOfferBought(player.getUUID(), daily.day());
        ItemStack grant = new ItemStack(ModItems.expander(daily.tier()));
        Component name = grant.getHoverName();
        player.getInventory().placeItemBackInInventory(grant);
        player.sendSystemMessage(Component.translatable("grenzland.shop.bought", name, daily.price(), name(pay))
                .withStyle(ChatFormatting.GOLD));
        playSound(true);
        de.selleria.grenzland.quest.QuestRewards.grant(player, "grenzhandel");
        refresh();
    }

    private void refuse(int need, net.minecraft.world.item.Item pay) {
        player.sendOverlayMessage(Component.translatable("grenzland.shop.not_enough_msg",
                need, name(pay)).withStyle(ChatFormatting.RED));
        playSound(false);
    }

    /**
     * Passing null as the excluded player lets everyone nearby, including the buyer, hear the
     * sound.
     */
    private void playSound(boolean ok) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ok ? SoundEvents.VILLAGER_YES : SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Sums matching stacks across every inventory slot, so payment can be spread over several
     * stacks.
     */
    private int count(net.minecraft.world.item.Item item) {
        Inventory inv = player.getInventory();
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                total += s.getCount();
            }
        }
        return total;
    }

    private void remove(net.minecraft.world.item.Item item, int amount) {
        Inventory inv = player.getInventory();
        // Takes from slots in index order and stops once the amount is paid. Example: paying 10
        // from stacks of 4 and 64 leaves 0 and 58.
        for (int i = 0; i < inv.getContainerSize() && amount > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
        // Marks the inventory as changed after the stacks were shrunk in place.
        inv.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes shift-clicks move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes for anyone other than its opener and once the opener dies.
        return player == this.player && player.isAlive();
    }
}
