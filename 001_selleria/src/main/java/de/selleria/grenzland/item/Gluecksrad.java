/*
 * Runs a prize wheel in a 45-slot chest menu that a player may spin once per configured period or
 * with stored free spins. A click on the center slot charges the spin, rolls one of 20 fields at
 * once and stores it as pending in GrenzlandState. The server tick then moves every spinning Menu
 * one field at a time until the rolled field sits at the bottom middle, and award pays the prize
 * and clears the pending entry. A pending entry left behind by a disconnect or a restart is paid
 * by awardPending when the player next opens the wheel or logs in. The same tick sends each online
 * player whose wheel is ready one chat reminder, tracked in REMINDED.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.MenuPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

/**
 * Das Glücksrad: /gluecksrad öffnet eine 5-reihige Truhe, in der ein Rad aus
 * 20 Feldern kreist – unter dem Trichter bleibt genau ein Gewinn stehen:
 * Grenzsteine, Baublöcke, Setzlinge oder Essen, Diamanten, Erfahrung,
 * Shop-Rabatt, eine Freidrehung oder ein Goblin-Händler.
 *
 * <p>Der Gewinn wird gleich beim Drehen ausgewürfelt; die Animation zeigt nur,
 * wo das Rad stehen bleibt. Gedreht wird einmal je Zeitraum oder mit
 * Freidrehungen; sobald das Rad wieder bereit ist, kommt eine Erinnerung im Chat.</p>
 */
public final class Gluecksrad {

    /**
     * Slots of the 9x5 grid are numbered row * 9 + column, 0 to 44. RING walks columns 1 to 7
     * clockwise: top row 1 to 7, down column 7, back along the bottom row from 43 to 37, then up
     * column 1.
     */
    private static final int ROWS = 5;
    // Randfelder, auf denen das Rad kreist; der Trichter zeigt auf das Gewinnfeld.
    private static final int[] RING = {1, 2, 3, 4, 5, 6, 7, 16, 25, 34, 43, 42, 41, 40, 39, 38, 37, 28, 19, 10};
    private static final int WIN_INDEX = 13; // Index in RING: Mitte unten = gewonnen.
    /**
     * RING[13] is slot 40, row 4 column 4, and this pointer slot 31 sits directly above it;
     * SPIN_SLOT 22 is the exact center of the grid.
     */
    private static final int POINTER_SLOT = 31;
    private static final int SPIN_SLOT = 22;
    /**
     * Both info slots lie in the black middle area, on row 2 to the left and right of the spin
     * button.
     */
    private static final int DISCOUNT_SLOT = 20;
    private static final int ODDS_SLOT = 24;

    /**
     * Added to the current offset before the landing spot is aligned, so every spin moves between
     * 30 and 49 fields.
     */
    private static final int MIN_STEPS = 30; // mindestens eine Runde

    /**
     * Fixed prize sizes, used both when paying out in award and in the texts from name and the
     * icon counts.
     */
    private static final int DIAMONDS = 3;
    private static final int XP_LEVELS = 3;
    private static final int DAY_PERCENT = 25;
    private static final int DAY_HOURS = 24;
    private static final int HOUR_PERCENT = 50;
    private static final int HOUR_HOURS = 1;
    /**
     * Inclusive bounds for the size of a BLOCKS stack, before it is capped at the item's stack
     * limit.
     */
    private static final int MIN_ITEMS = 5;
    private static final int MAX_ITEMS = 30;

    // Erinnerungs-Check alle 100 Ticks (5 s), um 40 Ticks versetzt.
    private static final int REMIND_TICKS = 100;
    /**
     * With the counter passed to tick, the reminder check runs at ticks 40, 140, 240 and so on.
     */
    private static final int REMIND_OFFSET = 40;

    /** Die 20 Felder des Rings – mehrfach vorkommende Gewinne sind
     *  entsprechend wahrscheinlicher. */
    private enum Prize {
        /**
         * Prize kinds; their odds come only from how often each one appears in FIELDS, as counted
         * by chance.
         */
        STONE_5X5, STONE_3X3, STONE_1X1, DIAMONDS, BAG, XP,
        DISCOUNT_DAY, DISCOUNT_HOUR, AGAIN, GOBLIN, BLOCKS
    }
    /**
     * FIELDS[k] is the prize of field k, and a spin picks k uniformly from 0 to 19, so each entry
     * is worth 5 %: STONE_1X1 four times (20 %), BLOCKS three times (15 %), XP, STONE_3X3,
     * DISCOUNT_DAY and BAG twice (10 %), all others once (5 %). The stored pending value is an
     * index into this array, so reordering it changes what a stored index pays.
     */
    private static final Prize[] FIELDS = {
            Prize.STONE_1X1, Prize.BLOCKS, Prize.XP, Prize.STONE_3X3,
            Prize.DISCOUNT_DAY, Prize.STONE_1X1, Prize.BAG, Prize.DIAMONDS,
            Prize.BLOCKS, Prize.STONE_1X1, Prize.STONE_5X5, Prize.XP,
            Prize.GOBLIN, Prize.STONE_3X3, Prize.STONE_1X1, Prize.DISCOUNT_HOUR,
            Prize.BAG, Prize.BLOCKS, Prize.AGAIN, Prize.DISCOUNT_DAY};

    /**
     * Built once when the class loads; these are the three pools for the BLOCKS prize, chosen
     * 70/15/15 by randomBlocks.
     */
    private static final List<Item> BLOCKS = blocks();
    private static final List<Item> SAPLINGS = List.of(Items.OAK_SAPLING, Items.SPRUCE_SAPLING,
            Items.BIRCH_SAPLING, Items.JUNGLE_SAPLING, Items.ACACIA_SAPLING,
            Items.DARK_OAK_SAPLING, Items.CHERRY_SAPLING, Items.PALE_OAK_SAPLING,
            Items.MANGROVE_PROPAGULE);
    private static final List<Item> FOOD = List.of(Items.BREAD, Items.BAKED_POTATO,
            Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_CHICKEN,
            Items.COOKED_MUTTON, Items.COOKED_RABBIT, Items.COOKED_COD, Items.COOKED_SALMON,
            Items.APPLE, Items.CARROT, Items.POTATO, Items.MELON_SLICE, Items.SWEET_BERRIES,
            Items.GLOW_BERRIES, Items.COOKIE, Items.PUMPKIN_PIE, Items.DRIED_KELP,
            Items.BEETROOT);
    /**
     * icon picks one of these by field index modulo 3, so the three BLOCKS fields need not share
     * an icon.
     */
    private static final Item[] BLOCK_ICONS = {
            Items.OAK_LOG, Items.TERRACOTTA, Items.OAK_SAPLING};

    /**
     * One shared generator for the field roll and for the contents of the BLOCKS prize.
     */
    private static final Random RANDOM = new Random();
    /**
     * Menus whose animation is running; tick advances each one once per server tick, and stop or a
     * disconnect removes it.
     */
    private static final Set<Menu> SPINNING = new HashSet<>();
    // Spieler, die schon erinnert wurden, dass das Rad bereit ist.
    private static final Set<UUID> REMINDED = new HashSet<>();

    private Gluecksrad() {}

    /**
     * Returns an immutable list; the mutable list only exists so that every dyed terracotta
     * variant can be appended.
     */
    private static List<Item> blocks() {
        List<Item> list = new ArrayList<>(List.of(
                // Hölzernes: Klötze, Bambus und Bretter aller Sorten
                Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG,
                Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.MANGROVE_LOG, Items.CHERRY_LOG,
                Items.PALE_OAK_LOG, Items.BAMBOO_BLOCK, Items.OAK_PLANKS, Items.SPRUCE_PLANKS,
                Items.BIRCH_PLANKS, Items.JUNGLE_PLANKS, Items.ACACIA_PLANKS,
                Items.DARK_OAK_PLANKS, Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS,
                Items.PALE_OAK_PLANKS,
                // Steiniges und Erden
                Items.STONE, Items.COBBLESTONE, Items.MOSSY_COBBLESTONE, Items.STONE_BRICKS,
                Items.MOSSY_STONE_BRICKS, Items.SMOOTH_STONE, Items.DEEPSLATE,
                Items.COBBLED_DEEPSLATE, Items.ANDESITE, Items.DIORITE, Items.GRANITE,
                Items.TUFF, Items.CALCITE, Items.DRIPSTONE_BLOCK, Items.SAND, Items.RED_SAND,
                Items.SANDSTONE, Items.RED_SANDSTONE, Items.GRAVEL, Items.CLAY, Items.BRICKS,
                Items.TERRACOTTA, Items.MUD, Items.MUD_BRICKS, Items.PACKED_MUD,
                Items.MOSS_BLOCK, Items.DIRT, Items.COARSE_DIRT, Items.ROOTED_DIRT,
                // Nether
                Items.BLACKSTONE, Items.BASALT, Items.NETHERRACK,
                // Sonstiges
                Items.END_STONE, Items.SNOW_BLOCK, Items.PACKED_ICE));
        list.addAll(Items.DYED_TERRACOTTA.asList());
        return List.copyOf(list);
    }

    /** /gluecksrad: öffnet das Rad – und zahlt vorher einen Gewinn aus, den ein
     *  Absturz beim letzten Drehen verschluckt haben könnte. */
    public static int open(ServerPlayer player) {
        // The return value is the command result: 0 when the wheel is switched off in the config,
        // 1 once the menu is opened.
        if (!GrenzlandConfig.get().wheel) {
            player.sendSystemMessage(Component.translatableWithFallback("grenzland.wheel.off", "Das Glücksrad ist auf diesem Server ausgeschaltet.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Paying first means the new menu's draw already sees the effect of a leftover prize, such
        // as a shop discount or an extra free spin.
        awardPending(player);
        // The Menu is bound to this player rather than to the p given by the provider, and only
        // that player can spin it.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new Menu(id, inv, player),
                Component.translatableWithFallback("grenzland.wheel.title", "Glücksrad")));
        return 1;
    }

    /** Gibt jedem Spieler eine Freidrehung und benachrichtigt ihn. */
    public static int giveFree(Collection<ServerPlayer> players) {
        // Each gift adds one free spin and clears the reminder flag, so the periodic check may
        // announce the ready wheel again; the player count is returned as the command result.
        for (ServerPlayer player : players) {
            GrenzlandState.get(player.level().getServer()).addWheelFree(player.getUUID(), 1);
            REMINDED.remove(player.getUUID());
            player.sendSystemMessage(Component.translatableWithFallback("grenzland.wheel.gift", "Du hast eine Freidrehung am Glücksrad bekommen!")
                    .withStyle(ChatFormatting.GOLD));
        }
        return players.size();
    }

    /** Zahlt beim Einloggen einen noch ausstehenden Gewinn aus. */
    public static void onJoin(ServerPlayer player) {
        awardPending(player);
    }

    public static void onLeave(UUID player) {
        // Dropping the flag means a ready wheel is announced again after the next login, once the
        // player has been online for 10 s.
        REMINDED.remove(player);
    }

    /** Vergisst laufende Drehungen und Erinnerungen. */
    public static void clear() {
        // Ausstehende Gewinne zahlt awardPending beim nächsten Einloggen aus.
        SPINNING.clear();
        REMINDED.clear();
    }

    public static void tick(MinecraftServer server, int tick) {
        // Iterates over a copy, because advance and stop remove menus from SPINNING during the
        // loop, which would break an iterator over the live set.
        if (!SPINNING.isEmpty()) {
            List.copyOf(SPINNING).forEach(Menu::advance);
        }
        // Everything below runs only on ticks that are 40 past a multiple of 100, and only while
        // the wheel is enabled.
        if (tick % REMIND_TICKS != REMIND_OFFSET || !GrenzlandConfig.get().wheel) {
            return;
        }
        GrenzlandState state = GrenzlandState.get(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            // Erst nach 10 s online erinnern, und nicht bei offenem Rad.
            if (player.tickCount >= 200 && !REMINDED.contains(id)
                    && !(player.containerMenu instanceof Menu) && canSpin(state, id, now)) {
                // The flag is set before sending, so each player gets at most one reminder until a
                // spin, a gift, a logout or clear removes it.
                REMINDED.add(id);
                remind(player);
            }
        }
    }

    private static void remind(ServerPlayer player) {
        // The button runs /gluecksrad when clicked, the same path as typing the command.
        MutableComponent button = Component.translatableWithFallback("grenzland.wheel.remind_button", "[Jetzt drehen]")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/gluecksrad"))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatableWithFallback("grenzland.wheel.remind_hover", "Öffnet das Glücksrad"))));
        player.sendSystemMessage(Component.literal("☸ ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatableWithFallback("grenzland.wheel.remind", "Das Glücksrad ist bereit – du kannst wieder drehen!")
                        .withStyle(ChatFormatting.GOLD))
                .append(" ").append(button));
        sound(player, SoundEvents.NOTE_BLOCK_PLING, 0.8f, 1.5f);
    }

    /**
     * A stored last time of 0 means the player has never spun, so the wheel is ready. The period
     * is wheelHours, but at least 1 hour, in milliseconds: wheelHours 0 or 24 gives 3,600,000 or
     * 86,400,000 ms after the last regular spin.
     */
    private static boolean dailyReady(GrenzlandState state, UUID player, long now) {
        long last = state.wheelLast(player);
        return last == 0L || now - last >= Math.max(1, GrenzlandConfig.get().wheelHours) * 3_600_000L;
    }

    /**
     * Free spins only matter while the regular period is still running; spin checks the two in the
     * same order.
     */
    private static boolean canSpin(GrenzlandState state, UUID player, long now) {
        return dailyReady(state, player, now) || state.wheelFree(player) > 0;
    }

    /** Aktueller Shop-Rabatt: [Prozent, gültig bis]. */
    public static long[] shopDiscount(ServerPlayer player) {
        // Both values come from GrenzlandState for the current time; draw treats a percent above 0
        // as an active discount and reads index 1 as its end time in milliseconds.
        return GrenzlandState.get(player.level().getServer()).shopDiscount(player.getUUID(), System.currentTimeMillis());
    }

    /** Restzeit, aufgerundet auf volle Minuten. */
    public static Component duration(long ms) {
        // Adding 59,999 before dividing rounds up: 3,690,000 ms (61.5 min) becomes 62 minutes and
        // shows as 1 hour 2 minutes, while zero or negative input still shows 1 minute.
        long minutes = Math.max(1L, (ms + 59_999L) / 60_000L);
        return minutes >= 60L
                ? Component.translatableWithFallback("grenzland.wheel.time", "%s Std. %s Min.", minutes / 60L, minutes % 60L)
                : Component.translatableWithFallback("grenzland.wheel.time_min", "%s Min.", minutes);
    }

    // ---- Rad ---------------------------------------------------------------------------------

    private static final class Menu extends ChestMenu {

        /**
         * Only this player may spin, and stillValid rejects any other player.
         */
        private final ServerPlayer player;
        private int offset;    // gedrehte Felder; das Rad steht bei offset % 20
        private int target = -1; // Endwert des Drehwegs – negativ: steht still
        private int steps;     // Länge des Drehwegs (für den langsamen Ausklang)
        /**
         * step counts the moves made in the current spin, wait the ticks left until the next move,
         * field the rolled field (-1 while idle) and lastWin the field that gets the glint once
         * the wheel stops.
         */
        private int step;
        private int wait;
        private int field = -1;
        private int lastWin = -1;

        Menu(int id, Inventory inventory, ServerPlayer player) {
            // A 45-slot container matching GENERIC_9x5; only draw fills it.
            super(MenuType.GENERIC_9x5, id, inventory, new SimpleContainer(ROWS * 9), ROWS);
            this.player = player;
            draw();
        }

        private void draw() {
            // Rebuilds every slot from scratch on each call, so a slot such as DISCOUNT_SLOT falls
            // back to a pane when nothing overwrites it.
            SimpleContainer slots = (SimpleContainer) getContainer();
            // Grauer Rahmen, schwarze Mitte.
            ItemStack frame = named(Items.STAINED_GLASS_PANE.gray(), Component.literal(" "), List.of());
            ItemStack middle = named(Items.STAINED_GLASS_PANE.black(), Component.literal(" "), List.of());
            for (int i = 0; i < slots.getContainerSize(); i++) {
                int column = i % 9;
                int row = i / 9;
                // Columns 2 to 6 of rows 1 to 3 form the black middle; each slot gets its own copy
                // of the pane stack.
                slots.setItem(i, (column >= 2 && column <= 6 && row >= 1 && row <= 3 ? middle : frame).copy());
            }
            for (int i = 0; i < RING.length; i++) {
                // Ring position i shows field (i - offset) mod 20, so each increment of offset
                // moves every field one position further along RING; at offset 3, position 13
                // shows field 10.
                int shown = Math.floorMod(i - offset, FIELDS.length);
                ItemStack stack = icon(shown);
                // The glint marks the last prize only while the wheel stands still and that field
                // really sits under the pointer.
                if (i == WIN_INDEX && target < 0 && shown == lastWin) {
                    stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                }
                slots.setItem(RING[i], stack);
            }
            slots.setItem(POINTER_SLOT, named(Items.HOPPER,
                    plain(Component.translatableWithFallback("grenzland.wheel.pointer", "▼ Dein Gewinn").withStyle(ChatFormatting.GOLD)),
                    List.of(plain(Component.translatableWithFallback("grenzland.wheel.pointer_info", "Hier unten bleibt das Rad stehen.").withStyle(ChatFormatting.GRAY)))));
            slots.setItem(SPIN_SLOT, spinButton());
            slots.setItem(ODDS_SLOT, MenuPack.icon(player, "info", odds()));
            // discount[1] is an end time, so the remaining time shown is that end minus the
            // current time.
            long[] discount = shopDiscount(player);
            if (discount[0] > 0) {
                ItemStack emerald = named(Items.EMERALD,
                        plain(Component.translatableWithFallback("grenzland.wheel.discount_active", "Shop-Rabatt: %s %%", discount[0])
                                .withStyle(ChatFormatting.GREEN)),
                        List.of(plain(Component.translatableWithFallback("grenzland.wheel.left", "noch %s", duration(discount[1] - System.currentTimeMillis()))
                                        .withStyle(ChatFormatting.GRAY)),
                                plain(Component.translatableWithFallback("grenzland.wheel.discount_info", "Gilt beim Kauf von Grenzsteinen im /shop (nicht fürs Tagesangebot).")
                                        .withStyle(ChatFormatting.DARK_GRAY))));
                emerald.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                slots.setItem(DISCOUNT_SLOT, emerald);
            }
            // Pushes the rebuilt slots to the client; advance calls draw after every move, so each
            // step of the animation reaches the client.
            broadcastChanges();
        }

        private ItemStack spinButton() {
            // While a spin runs, the button is an inert clock, and clicked also ignores it because
            // target is not negative.
            if (target >= 0) {
                return named(Items.CLOCK,
                        plain(Component.translatableWithFallback("grenzland.wheel.spinning", "Das Rad dreht sich …").withStyle(ChatFormatting.YELLOW)),
                        List.of());
            }
            GrenzlandState state = GrenzlandState.get(player.level().getServer());
            long now = System.currentTimeMillis();
            int free = state.wheelFree(player.getUUID());
            // Ready means the period has passed or free spins are left; the free count is listed
            // even when the regular spin will be used first.
            if (canSpin(state, player.getUUID(), now)) {
                List<Component> lore = new ArrayList<>();
                lore.add(plain(Component.translatableWithFallback("grenzland.wheel.spin_info", "Klick: Rad drehen").withStyle(ChatFormatting.GRAY)));
                if (free > 0) {
                    lore.add(plain(Component.translatableWithFallback("grenzland.wheel.free", "Freidrehungen: %s", free).withStyle(ChatFormatting.AQUA)));
                }
                ItemStack stack = named(Items.CONCRETE.lime(),
                        plain(Component.translatableWithFallback("grenzland.wheel.spin", "▶ Drehen!")
                                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)),
                        lore);
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                return stack;
            }
            // Not ready means the regular period is still running, so the countdown is measured
            // from the last regular spin and ignores free spins.
            long next = state.wheelLast(player.getUUID()) + Math.max(1, GrenzlandConfig.get().wheelHours) * 3_600_000L;
            return named(Items.CLOCK,
                    plain(Component.translatableWithFallback("grenzland.wheel.next", "Nächstes Drehen in %s", duration(next - now)).withStyle(ChatFormatting.RED)),
                    List.of(plain(Component.translatableWithFallback("grenzland.wheel.next_info", "Wenn es so weit ist, bekommst du eine Nachricht im Chat.").withStyle(ChatFormatting.GRAY))));
        }

        /**
         * One line per prize in enum order, each with its whole-percent share of FIELDS.
         */
        private static ItemStack odds() {
            List<Component> lore = new ArrayList<>();
            for (Prize prize : Prize.values()) {
                lore.add(plain(Component.translatableWithFallback("grenzland.wheel.odds_line", "%s %% – %s", chance(prize), name(prize))
                        .withStyle(ChatFormatting.GRAY)));
            }
            return named(Items.BOOK, plain(Component.translatableWithFallback("grenzland.wheel.odds", "Gewinnchancen").withStyle(ChatFormatting.GOLD)), lore);
        }

        /**
         * super.clicked is never called, so no click or drag changes a slot on the server; only
         * the opener's click on the spin slot while the wheel is idle starts a spin.
         */
        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player clicker) {
            // Drehen nur für den Öffner – und nur, solange es still steht.
            if (clicker == player && slotId == SPIN_SLOT && target < 0) {
                spin();
            }
            // Nach jedem Klick den ganzen Inhalt neu senden, damit der Client
            // nichts aus dem Rad nehmen kann.
            sendAllDataToRemote();
        }

        private void spin() {
            GrenzlandState state = GrenzlandState.get(player.level().getServer());
            UUID id = player.getUUID();
            long now = System.currentTimeMillis();
            // A due regular spin is always used before a stored free spin, so free spins are kept
            // for later.
            if (dailyReady(state, id, now)) {
                // Reguläre Drehung: der Countdown zur nächsten startet jetzt.
                state.setWheelLast(id, now);
            } else if (state.wheelFree(id) > 0) {
                state.addWheelFree(id, -1);
            } else {
                player.sendOverlayMessage(Component.translatableWithFallback("grenzland.wheel.not_yet", "Das Rad ist noch nicht bereit.").withStyle(ChatFormatting.RED));
                return;
            }
            REMINDED.remove(id); // Wieder erinnern, sobald das Rad das nächste Mal bereit ist.

            // The prize is decided here, before any animation, and the rest of the spin only shows
            // where it lands.
            field = RANDOM.nextInt(FIELDS.length);
            // Der Preis landet schon jetzt im State: stürzt der Server mitten im
            // Drehen ab, bekommt der Spieler ihn beim nächsten Einloggen.
            state.setWheelPending(id, field);
            // target is the first offset at or after offset + 30 where position 13 shows field,
            // that is target ≡ 13 - field (mod 20). Example: offset 0 and field 5 give end 30,
            // floorMod(13 - 5 - 30, 20) = 18 and target 48; at offset 48, position 13 shows (13 -
            // 48) mod 20 = 5.
            int end = offset + MIN_STEPS;
            target = end + Math.floorMod(WIN_INDEX - field - end, FIELDS.length);
            // steps stays fixed for the whole spin, so t = step / steps runs from 1/steps up to
            // exactly 1 on the final move.
            steps = target - offset;
            step = 0;
            // wait 0 makes the first tick after the spin move at once, and lastWin -1 removes the
            // old glint.
            wait = 0;
            lastWin = -1;
            // From now on tick calls advance once per server tick until stop.
            SPINNING.add(this);
            draw();
        }

        private void advance() {
            // A player who has left ends the animation without an award; the prize stays pending
            // in GrenzlandState and awardPending pays it on the next open or login.
            if (player.hasDisconnected()) {
                SPINNING.remove(this);
                return;
            }
            // Counts down the delay, and a move happens on the tick where wait drops to 0 or
            // below.
            if (--wait > 0) {
                return;
            }
            offset++;
            step++;
            double t = (double) step / steps;
            // The delay grows with the cube of progress: wait 1 means a move every tick, and at t
            // = 0.5 it is 1 + round(0.875) = 2 ticks.
            wait = 1 + (int) Math.round(7.0 * t * t * t); // Ausklang: 1 → 8 Ticks
            // Reaching target ends the spin, and the draw below then shows the won field with its
            // glint.
            if (offset >= target) {
                stop();
            } else {
                // The tick sound rises in pitch from about 0.9 to 1.5 as the wheel slows down.
                sound(player, SoundEvents.NOTE_BLOCK_HAT, 0.6f, 0.9f + 0.6f * (float) t);
            }
            draw();
        }

        private void stop() {
            // target and lastWin must be set before the next draw so the glint appears, and award
            // removes the pending entry from GrenzlandState.
            SPINNING.remove(this);
            target = -1;
            lastWin = field;
            award(player, field);
            field = -1;
        }

        @Override
        public void removed(Player closing) {
            // A spin cut short by closing the menu pays out at once; after a disconnect the
            // pending entry stays for the next login instead.
            super.removed(closing);
            if (SPINNING.contains(this) && !player.hasDisconnected()) {
                stop(); // Gewonnen bleibt gewonnen, auch beim Schließen mitten im Drehen.
            }
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-clicks move nothing.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // Any other player, or the opener after death, makes the menu invalid.
            return player == this.player && player.isAlive();
        }
    }

    // ---- Gewinne -----------------------------------------------------------------------------

    /** Wurde der Gewinn schon ausgewürfelt, aber noch nicht ausgezahlt
     *  (Absturz mitten im Drehen)? Dann jetzt. */
    private static void awardPending(ServerPlayer player) {
        // Only indices inside FIELDS are paid; a null or out-of-range value is left as it is.
        Integer field = GrenzlandState.get(player.level().getServer()).wheelPending(player.getUUID());
        if (field != null && field >= 0 && field < FIELDS.length) {
            award(player, field);
        }
    }

    private static void award(ServerPlayer player, int field) {
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        UUID id = player.getUUID();
        // Cleared before paying, so a later open or login does not pay the same prize a second
        // time.
        state.setWheelPending(id, null);
        long now = System.currentTimeMillis();
        Prize prize = FIELDS[field];
        // Each case yields the text for the chat message: item prizes use the real stack name, the
        // others the text from name.
        Component won = switch (prize) {
            case STONE_5X5 -> give(player, new ItemStack(ModItems.expander(3)));
            case STONE_3X3 -> give(player, new ItemStack(ModItems.expander(2)));
            case STONE_1X1 -> give(player, new ItemStack(ModItems.expander(1)));
            case DIAMONDS -> give(player, new ItemStack(Items.DIAMOND, DIAMONDS));
            case BAG -> give(player, RewardBagItem.create());
            case XP -> {
                player.giveExperienceLevels(XP_LEVELS);
                yield name(prize);
            }
            case DISCOUNT_DAY -> {
                // DAY_HOURS * 3,600,000L is computed as a long, so the discount ends 86,400,000 ms
                // after now.
                state.addShopDiscount(id, DAY_PERCENT, now + DAY_HOURS * 3_600_000L);
                yield name(prize);
            }
            case DISCOUNT_HOUR -> {
                state.addShopDiscount(id, HOUR_PERCENT, now + HOUR_HOURS * 3_600_000L);
                yield name(prize);
            }
            case AGAIN -> {
                // An AGAIN prize is stored as a free spin; since this spin has just reset or used
                // up the charge, the next click uses it.
                state.addWheelFree(id, 1);
                yield Component.translatableWithFallback("grenzland.wheel.again_won", "Nochmal drehen! Klick gleich noch einmal auf „Drehen“.");
            }
            // If no goblin can be spawned, the player gets a reward bag instead and the message
            // names the bag.
            case GOBLIN -> spawnGoblin(player)
                    ? name(prize)
                    : Component.translatableWithFallback("grenzland.wheel.goblin_bag", "%s (statt Goblin-Händler)", give(player, RewardBagItem.create()));
            case BLOCKS -> give(player, randomBlocks());
        };
        // These three single-field prizes get the louder challenge sound at normal pitch; all
        // others get the level-up sound at a higher pitch.
        boolean big = prize == Prize.STONE_5X5 || prize == Prize.DISCOUNT_HOUR || prize == Prize.AGAIN;
        player.sendSystemMessage(Component.literal("☸ ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatableWithFallback("grenzland.wheel.won", "Glücksrad – dein Gewinn: %s", won).withStyle(ChatFormatting.GOLD)));
        sound(player, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(
                big ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP),
                0.9f, big ? 1.0f : 1.3f);
    }

    /**
     * The name is taken before the stack goes into the inventory, and counts above 1 show as
     * count× name.
     */
    private static Component give(ServerPlayer player, ItemStack stack) {
        Component name = stack.getCount() > 1
                ? Component.translatableWithFallback("grenzland.wheel.items", "%s× %s", stack.getCount(), stack.getHoverName())
                : stack.getHoverName();
        player.getInventory().placeItemBackInInventory(stack);
        return name;
    }

    private static ItemStack randomBlocks() {
        // roll 0 to 69 picks BLOCKS, 70 to 84 SAPLINGS, and 85 to 99 FOOD.
        int roll = RANDOM.nextInt(100);
        List<Item> pool = roll < 70 ? BLOCKS : roll < 85 ? SAPLINGS : FOOD;
        Item item = pool.get(RANDOM.nextInt(pool.size()));
        ItemStack stack = new ItemStack(item);
        // 5 + nextInt(26) gives 5 to 30, then capped at the item's stack limit.
        stack.setCount(Math.min(stack.getMaxStackSize(), MIN_ITEMS + RANDOM.nextInt(MAX_ITEMS - MIN_ITEMS + 1)));
        return stack;
    }

    /** Lässt einen Goblin-Händler (Mod goblintraders) vor dem Spieler
     *  erscheinen, im Nether die Vein-Variante. Ohne die Mod: false. */
    private static boolean spawnGoblin(ServerPlayer player) {
        ServerLevel level = player.level();
        String wanted = level.dimension().equals(Level.NETHER) ? "vein_goblin_trader" : "goblin_trader";
        // Looked up by registry id, so nothing is spawned when no entity type with that id is
        // registered.
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.fromNamespaceAndPath("goblintraders", wanted));
        if (type.isEmpty()) {
            // Sonst den gewöhnlichen Goblin-Händler nehmen.
            type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.fromNamespaceAndPath("goblintraders", "goblin_trader"));
        }
        if (type.isEmpty()) {
            return false;
        }
        // A null result from spawn counts as a failed spawn, and award then gives the bag instead.
        Entity goblin = type.get().spawn(level, goblinPos(player), EntitySpawnReason.MOB_SUMMONED);
        if (goblin == null) {
            return false;
        }
        goblin.setYRot(player.getYRot() + 180f); // schaut einem ins Gesicht, nicht ins Kreuz
        // setDespawnDelay gehört zur goblintraders-Mod, darum per Reflection.
        try {
            // 1200 ticks is one minute at 20 ticks a second, and wheelGoblinMinutes below 1 is
            // raised to 1. A failure is only logged, and the goblin still counts as spawned.
            goblin.getClass().getMethod("setDespawnDelay", int.class)
                    .invoke(goblin, Math.max(1, GrenzlandConfig.get().wheelGoblinMinutes) * 1200);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Grenzland.LOGGER.warn("Glücksrad: Verschwinde-Zeit des Goblins nicht setzbar ({})", e.toString());
        }
        return true;
    }

    /** Ein freier Platz zwei oder einen Block vor dem Spieler – mit Luft darüber,
     *  festem Grund darunter und innerhalb der Grenze; sonst die Füße des Spielers. */
    private static BlockPos goblinPos(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        Direction facing = player.getDirection();
        // Tries two blocks ahead first, then one, in the player's horizontal facing direction.
        for (int distance = 2; distance >= 1; distance--) {
            BlockPos pos = feet.relative(facing, distance);
            // Feet and head space must be free, the block below must have a collision shape, and
            // the column must be unlocked according to BorderManager.
            if (free(level, pos) && free(level, pos.above()) && !free(level, pos.below())
                    && BorderManager.isUnlocked(level, pos.getX(), pos.getZ())) {
                return pos;
            }
        }
        return feet;
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        // A block counts as free exactly when its collision shape at this position is empty.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private static void sound(ServerPlayer player, Holder<SoundEvent> sound, float volume, float pitch) {
        // Nur an diesen Spieler gesendet, nicht in die Welt.
        player.connection.send(new ClientboundSoundPacket(sound, SoundSource.PLAYERS,
                player.getX(), player.getY(), player.getZ(), volume, pitch, player.getRandom().nextLong()));
    }

    /**
     * Shared text for the odds book, the ring icons and the chat messages of the XP, discount and
     * goblin prizes.
     */
    private static Component name(Prize prize) {
        return switch (prize) {
            case STONE_5X5 -> new ItemStack(ModItems.expander(3)).getHoverName();
            case STONE_3X3 -> new ItemStack(ModItems.expander(2)).getHoverName();
            case STONE_1X1 -> new ItemStack(ModItems.expander(1)).getHoverName();
            case DIAMONDS -> Component.translatableWithFallback("grenzland.wheel.items", "%s× %s", DIAMONDS, new ItemStack(Items.DIAMOND).getHoverName());
            case BAG -> new ItemStack(ModItems.BELOHNUNGSBEUTEL).getHoverName();
            case XP -> Component.translatableWithFallback("grenzland.wheel.xp", "+%s XP-Level", XP_LEVELS);
            case DISCOUNT_DAY -> Component.translatableWithFallback("grenzland.wheel.discount", "%s %% Rabatt im /shop für %s Std.", DAY_PERCENT, DAY_HOURS);
            case DISCOUNT_HOUR -> Component.translatableWithFallback("grenzland.wheel.discount", "%s %% Rabatt im /shop für %s Std.", HOUR_PERCENT, HOUR_HOURS);
            case AGAIN -> Component.translatableWithFallback("grenzland.wheel.again", "Nochmal drehen");
            case GOBLIN -> Component.translatableWithFallback("grenzland.wheel.goblin", "Ein Goblin-Händler besucht dich");
            case BLOCKS -> Component.translatableWithFallback("grenzland.wheel.blocks", "Baublöcke, Setzlinge oder Essen (%s–%s Stück)", MIN_ITEMS, MAX_ITEMS);
        };
    }

    /**
     * Counts how often the prize occurs in FIELDS and converts that to whole percent: 4 of 20
     * fields gives 4 * 100 / 20 = 20, and with 20 fields every count divides evenly.
     */
    private static int chance(Prize prize) {
        int count = 0;
        for (Prize p : FIELDS) {
            if (p == prize) {
                count++;
            }
        }
        return count * 100 / FIELDS.length;
    }

    /**
     * The item count on an icon shows the prize size, for example 25 emeralds for the 25 % day
     * discount.
     */
    private static ItemStack icon(int field) {
        Prize prize = FIELDS[field];
        ItemStack stack = switch (prize) {
            case STONE_5X5 -> new ItemStack(ModItems.expander(3));
            case STONE_3X3 -> new ItemStack(ModItems.expander(2));
            case STONE_1X1 -> new ItemStack(ModItems.expander(1));
            case DIAMONDS -> new ItemStack(Items.DIAMOND, DIAMONDS);
            case BAG -> new ItemStack(ModItems.BELOHNUNGSBEUTEL);
            case XP -> new ItemStack(Items.EXPERIENCE_BOTTLE, XP_LEVELS);
            case DISCOUNT_DAY -> new ItemStack(Items.EMERALD, DAY_PERCENT);
            case DISCOUNT_HOUR -> new ItemStack(Items.EMERALD, HOUR_PERCENT);
            case AGAIN -> new ItemStack(Items.NETHER_STAR);
            case GOBLIN -> {
                Item egg = BuiltInRegistries.ITEM.getOptional(
                        Identifier.fromNamespaceAndPath("goblintraders", "goblin_trader_spawn_egg")).orElse(Items.WANDERING_TRADER_SPAWN_EGG);
                yield new ItemStack(egg);
            }
            // Field 1 gives 1 % 3 = 1, which is the terracotta icon.
            case BLOCKS -> new ItemStack(BLOCK_ICONS[field % BLOCK_ICONS.length]);
        };
        // Listenzeilen ohne Kursiv: vanillas Standard wirkt auf Anzeigename und
        // jede Lore-Zeile eines Gegenstands.
        stack.set(DataComponents.CUSTOM_NAME, plain(name(prize).copy().withStyle(ChatFormatting.YELLOW)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(plain(
                Component.translatableWithFallback("grenzland.wheel.chance", "Chance: %s %%", chance(prize)).withStyle(ChatFormatting.GRAY)))));
        return stack;
    }

    /**
     * Changes the given component in place and returns it.
     */
    private static Component plain(MutableComponent text) {
        return text.withStyle(style -> style.withItalic(false));
    }

    /**
     * Lore is only set when the list is not empty.
     */
    private static ItemStack named(Item item, Component name, List<Component> lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        if (!lore.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        return stack;
    }
}
