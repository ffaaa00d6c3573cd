/*
 * Lets a player entering in community mode for the first time choose how far from the world spawn
 * their start area should lie, then searches for a good spot and places them there. begin tags the
 * player, makes them invulnerable and posts clickable chat buttons. tick, run each server tick,
 * either opens the chest menu or advances a running Search. A click in the menu or the /startwahl
 * command goes through choose, which builds candidate positions and stores a Search in SEARCHES
 * under the player's UUID. The entity tag marks a player who has not yet chosen, the map holds
 * only in-memory search progress, and finish clears both and places the player.
 */
package de.selleria.grenzland.border;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.selleria.grenzland.GrenzlandConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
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
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ChunkPos;

/**
 * Ein Spieler der zum ersten mal das grenzland betritt darf wählen wie weit vom Weltspawn entfernt sein startgebiet sein soll.
 */
public final class StartChoice {

    /**
     * Marks a player who has not chosen yet; begin adds it, finish removes it, and isWaiting is
     * just a check for it on the player entity.
     */
    static final String TAG = "grenzland_startwahl";

    /**
     * One entry per player whose search is running, from choose until finish; an entry stops tick
     * from reopening the menu and makes choose ignore a second pick.
     */
    private static final Map<UUID, Search> SEARCHES = new HashMap<>();
    /**
     * Compared with the player's own tickCount, so the menu opens about two seconds (40 ticks at
     * 20 per second) after the player entity starts ticking.
     */
    private static final int OPEN_DELAY_TICKS = 40;

    private StartChoice() {
    }

    /** Eine Startwahl in der UI; distance 0 = der normale Platz nahe den anderen. */
    private record Option(int distance, Item icon) {
    }

    /**
     * Drops every running search; a player who still has the tag then has no entry, so tick opens
     * the menu for them again.
     */
    public static void clear() {
        SEARCHES.clear();
    }

    /**
     * Needs community mode and a non-empty distance list; a list with only zero or negative values
     * still counts as enabled, but then the only option is the normal one.
     */
    public static boolean enabled() {
        List<Integer> far = GrenzlandConfig.get().startChoiceDistances;
        return StartAreas.communityMode() && far != null && !far.isEmpty();
    }

    public static boolean isWaiting(ServerPlayer player) {
        return player.entityTags().contains(TAG);
    }

    /**
     * The normal option always comes first, then each positive configured distance in list order,
     * up to five options in total; icons go by position and the fourth far option reuses the last
     * icon. Example: [500, 0, 1500, 3000, 6000, 9000] gives normal, 500 (sapling), 1500 (ender
     * eye), 3000 (elytra), 6000 (elytra); 0 is skipped and 9000 no longer fits.
     */
    private static List<Option> options() {
        List<Option> options = new ArrayList<>();
        options.add(new Option(0, Items.GRASS_BLOCK));
        Item[] icons = {Items.SPRUCE_SAPLING, Items.ENDER_EYE, Items.ELYTRA};
        int i = 0;
        for (int distance : GrenzlandConfig.get().startChoiceDistances) {
            if (distance > 0 && options.size() < 5) {
                options.add(new Option(distance, icons[Math.min(i++, icons.length - 1)]));
            }
        }
        return options;
    }

    /** Beim ersten Joinen: unverletzlich machen und wählen lassen. */
    static void begin(ServerPlayer player) {
        // The tag makes tick pick the player up, and invulnerability lasts until finish turns it
        // off again.
        player.addTag(TAG);
        player.setInvulnerable(true);
        MutableComponent buttons = Component.empty();
        for (Option option : options()) {
            // Each button runs the same /startwahl command as typing it, with the key of the
            // option, so chat and menu choices end in the same place.
            buttons.append(Component.literal("[" + label(option).getString() + "]")
                    .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(new ClickEvent.RunCommand("/startwahl " + key(option)))
                            .withHoverEvent(new HoverEvent.ShowText(description(option)))))
                    .append(Component.literal("  "));
        }
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.startchoice.chat",
                "Wo möchtest du dein Startgebiet haben? Wähle im Menü oder hier:").withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(buttons);
    }

    // -- Server-Tick: Suche voranbringen und das Menü auf den Spieler werfen ----

    public static void tick(MinecraftServer server) {
        // verschwundene Spieler nicht endlos suchen lassen
        SEARCHES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);

        // Only tagged players are handled; a running search takes one step, otherwise the menu
        // opens once the delay has passed and it is not already open, so closing the chest makes
        // it reopen on the next tick.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isWaiting(player)) {
                continue;
            }
            Search search = SEARCHES.get(player.getUUID());
            if (search != null) {
                search.progress(player);
            } else if (player.tickCount >= OPEN_DELAY_TICKS && !(player.containerMenu instanceof Menu)) {
                open(player);
            }
        }
    }

    // -- Die Suche nach einem guten Startplatz ----------------------------------

    /**
     * Geht pro Server-Tick von Kandidat zu Kandidat, damit der Spieler nur kurz wartet.
     * Pro Kandidat wird ein 1-Chunk-Ticket gesetzt und geprüft ob alles geladen ist.
     */
    private static final class Search {

        /**
         * Up to 600 ticks (about 30 seconds) per candidate for its chunks to load before it is
         * skipped.
         */
        private static final int CANDIDATE_TIMEOUT_TICKS = 600;

        /**
         * Each entry is a block position {x, z}; index points at the candidate currently being
         * loaded.
         */
        private final List<int[]> candidates;
        private int index;
        /**
         * Server tick of the first request for the current candidate; the timeout is measured from
         * here.
         */
        private int requestedAt;
        private int bestX;
        private int bestZ;
        /**
         * -1 means no candidate has been scored yet; bestX and bestZ are only meaningful once it
         * is higher.
         */
        private int bestScore = -1;

        private Search(List<int[]> candidates) {
            this.candidates = candidates;
        }

        /**
         * Block coordinates become chunk coordinates by shifting right by 4, which rounds down, so
         * x = -1 lies in chunk -1 and x = 17 in chunk 1; the ticket keeps that chunk and a radius
         * of 1 around it loaded.
         */
        private void request(ServerLevel level) {
            int[] c = candidates.get(index);
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, new ChunkPos(c[0] >> 4, c[1] >> 4), 1);
            requestedAt = level.getServer().getTickCount();
        }

        /**
         * Only the four corner chunks of the square with half-width startRadius are tested.
         * Example: r = 40 at (100, -20) checks x 60 and 140 (chunks 3 and 8) and z -60 and 20
         * (chunks -4 and 1).
         */
        private boolean ready(ServerLevel level) {
            int[] c = candidates.get(index);
            int r = Math.max(0, GrenzlandConfig.get().startRadius);
            int[][] corners = {{-r, -r}, {-r, r}, {r, -r}, {r, r}};
            for (int[] o : corners) {
                if (level.getChunkSource().getChunkNow((c[0] + o[0]) >> 4, (c[1] + o[1]) >> 4) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * One step per tick: wait while chunks load, score a loaded candidate, or after the
         * timeout move on; the search ends early on a perfect score or after the last candidate.
         */
        private void progress(ServerPlayer player) {
            ServerLevel level = player.level().getServer().overworld();
            int waited = level.getServer().getTickCount() - requestedAt;
            if (!ready(level)) {
                if (waited < CANDIDATE_TIMEOUT_TICKS) {
                    // In the first five ticks of each 200-tick window (waited 0–4, 200–204,
                    // 400–404) the ticket is requested again.
                    if (waited % 200 < 5) {
                        // request overwrites requestedAt, so the old value is put back; otherwise
                        // waited would restart at 0 each time and the timeout would never be
                        // reached.
                        int started = requestedAt;
                        request(level); // Ticket erneuern
                        requestedAt = started;
                    }
                    return;
                }
                // Kandidat über dem Timeout nicht fertig; weiter mit dem nächsten
            } else {
                int[] c = candidates.get(index);
                int score = StartAreas.score(level, c[0], c[1], Math.max(0, GrenzlandConfig.get().startRadius));
                // Only a higher score replaces the best, so on a tie the earlier candidate is
                // kept.
                if (score > bestScore) {
                    bestScore = score;
                    bestX = c[0];
                    bestZ = c[1];
                }
                if (score == StartAreas.MAX_SCORE) {
                    finish(player, level); // idealer Platz gefunden
                    return;
                }
            }
            // Reached after scoring a non-perfect candidate or after a timeout; the next
            // candidate's ticket is requested and its timeout starts now.
            if (++index < candidates.size()) {
                request(level);
            } else {
                // When no candidate ever reached a recorded score, the first candidate is used
                // anyway, so the player is always placed.
                if (bestScore < 0) { // kein Kandidat wurde fertig
                    bestX = candidates.get(0)[0];
                    bestZ = candidates.get(0)[1];
                }
                finish(player, level);
            }
        }

        /**
         * The map entry and the tag go first, so tick neither steps this search again nor opens
         * the menu, before the player is placed at a standing spot at the best position; the sound
         * then plays where the player now stands.
         */
        private void finish(ServerPlayer player, ServerLevel level) {
            SEARCHES.remove(player.getUUID());
            player.removeTag(TAG);
            player.setInvulnerable(false);
            StartAreas.placeNewPlayer(player, GrenzlandState.get(level.getServer()),
                    StartAreas.standAt(level, bestX, bestZ));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
        }
    }

    // -- Das Menü (normale Kiste mit Glas und Knöpfen) --------------------------

    private static void open(ServerPlayer player) {
        // Each opening builds a new empty 27-slot container, which the Menu fills with glass, the
        // info item and the buttons.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new Menu(id, inventory, player, new SimpleContainer(27)),
                Component.translatableWithFallback("grenzland.startchoice.title", "Wo möchtest du starten?")));
    }

    /**
     * /startwahl alone reopens the menu for a waiting player, and /startwahl normal or /startwahl
     * <abstand> makes a choice; these keys are the ones key produces for the chat buttons.
     */
    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("startwahl").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            if (isWaiting(player)) {
                open(player); // Wieder öffnen falls die Kiste zu ist
            }
            return 1;
        });
        root.then(Commands.literal("normal").executes(ctx -> command(ctx.getSource(), "normal")));
        root.then(Commands.argument("abstand", IntegerArgumentType.integer(1))
                .executes(ctx -> command(ctx.getSource(), String.valueOf(
                        IntegerArgumentType.getInteger(ctx, "abstand")))));
        dispatcher.register(root);
    }

    /**
     * A distance only counts if it is one of the current options, so a typed number that is not
     * configured fails as unknown; returns 1 on a choice and 0 on failure.
     */
    private static int command(CommandSourceStack source, String key) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!isWaiting(player)) {
            source.sendFailure(Component.translatableWithFallback("grenzland.startchoice.done",
                    "Du hast dein Startgebiet schon – die Wahl gibt es nur beim ersten Betreten."));
            return 0;
        }
        for (Option option : options()) {
            if (key(option).equals(key)) {
                choose(player, option);
                return 1;
            }
        }
        source.sendFailure(Component.translatableWithFallback("grenzland.startchoice.unknown", "Diese Wahl gibt es nicht."));
        return 0;
    }

    /**
     * Returns without effect if the player has already chosen or a search is already running, so
     * double clicks or a repeated command never start a second search.
     */
    private static void choose(ServerPlayer player, Option option) {
        if (!isWaiting(player) || SEARCHES.containsKey(player.getUUID())) {
            return;
        }
        if (player.containerMenu instanceof Menu) {
            player.closeContainer();
        }
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.startchoice.searching",
                "Suche einen guten Startplatz (%s) …", label(option)).withStyle(ChatFormatting.GRAY));

        GrenzlandConfig cfg = GrenzlandConfig.get();
        // A far option keeps the width of the normal range but starts at its own distance.
        // Example: min 200, max 400 and option 1500 give 1500–1700, normal gives 200–400; if max
        // is below min the width is 0 and min equals max.
        int width = Math.max(0, cfg.startDistanceMax - cfg.startDistanceMin);
        int min = option.distance() == 0 ? cfg.startDistanceMin : option.distance();
        int max = option.distance() == 0 ? cfg.startDistanceMax : option.distance() + width;

        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.overworld();
        List<int[]> candidates = StartAreas.candidates(level, GrenzlandState.get(server).getBorder("minecraft:overworld"),
                server.getRespawnData().pos(), player.getRandom(), min, max,
                option.distance() == 0 ? StartAreas.TERRAIN_CHECKS : StartAreas.FAR_TERRAIN_CHECKS); // normal: 12 Kandidaten, weit weg: 4
        Search search = new Search(candidates);
        SEARCHES.put(player.getUUID(), search);
        // Stores the search and requests the first candidate, which starts its timeout; progress
        // runs from the next tick on.
        search.request(level);
    }

    // -- Beschriftungen ---------------------------------------------------------

    private static String key(Option option) {
        // Must match the command: "normal" for distance 0, otherwise the plain number parsed by
        // the integer argument.
        return option.distance() == 0 ? "normal" : String.valueOf(option.distance());
    }

    private static Component label(Option option) {
        return option.distance() == 0
                ? Component.translatableWithFallback("grenzland.startchoice.normal", "Normal")
                : Component.translatableWithFallback("grenzland.startchoice.far", "%s Blöcke entfernt",
                        option.distance());
    }

    /**
     * Distances of 1000 or more get the very-far text, smaller ones the somewhat-away text.
     */
    private static Component description(Option option) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        if (option.distance() == 0) {
            return Component.translatableWithFallback("grenzland.startchoice.normal_desc",
                    "%s–%s Blöcke vom Weltspawn: nah bei den anderen Spielern",
                    cfg.startDistanceMin, cfg.startDistanceMax);
        }
        return Component.translatableWithFallback(option.distance() >= 1000
                        ? "grenzland.startchoice.very_far_desc" : "grenzland.startchoice.far_desc",
                option.distance() >= 1000
                        ? "Weit weg (ca. %s Blöcke): ganz für dich, aber lange Wege zu den anderen"
                        : "Etwas abseits (ca. %s Blöcke): mehr Ruhe und unberührte Natur",
                option.distance());
    }

    // -- Die Kiste --------------------------------------------------------------

    private static final class Menu extends ChestMenu {

        /**
         * The only player who may click the buttons; stillValid closes the menu for anyone else.
         */
        private final ServerPlayer viewer;
        /**
         * Taken from the config when the menu is built; slots[i] is the container slot holding the
         * button of options.get(i).
         */
        private final List<Option> options;
        private final int[] slots;

        private Menu(int id, Inventory inventory, ServerPlayer viewer, SimpleContainer container) {
            // Three rows of nine match the 27-slot container built by open.
            super(MenuType.GENERIC_9x3, id, inventory, container, 3);
            this.viewer = viewer;
            this.options = StartChoice.options();
            // Knöpfe in der mittleren Reihe, mit Glas drumherum
            this.slots = switch (options.size()) {
                // Buttons sit centered in the middle row, slots 9 to 17; three options use 11, 13
                // and 15. options always holds the normal option and at most five, so the default
                // case covers exactly five.
                case 1 -> new int[]{13};
                case 2 -> new int[]{11, 15};
                case 3 -> new int[]{11, 13, 15};
                case 4 -> new int[]{10, 12, 14, 16};
                default -> new int[]{9, 11, 13, 15, 17};
            };

            // The filler has a blank name and a hidden tooltip so hovering shows nothing; each
            // slot gets its own copy of it.
            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 27; i++) {
                container.setItem(i, filler.copy());
            }
            // Slot 4, the middle of the top row, holds the welcome item, which the button loop
            // never overwrites.
            container.setItem(4, RightsMenu.button(Items.COMPASS,
                    Component.translatableWithFallback("grenzland.startchoice.info", "Willkommen bei Grenzland!")
                            .withStyle(ChatFormatting.GOLD),
                    List.of(RightsMenu.line("grenzland.startchoice.info_1",
                                    "Du bekommst ein eigenes 5x5-Startgebiet.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.startchoice.info_2",
                                    "Wähle, wie weit es vom Weltspawn weg sein soll.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.startchoice.info_3",
                                    "Das geht nur jetzt und lässt sich nicht ändern.", ChatFormatting.YELLOW))));
            // Buttons are written over the filler already placed in their slots.
            for (int i = 0; i < options.size(); i++) {
                Option option = options.get(i);
                ItemStack stack = RightsMenu.button(option.icon(), label(option).copy()
                        .withStyle(ChatFormatting.GREEN), List.of(
                        RightsMenu.plain(description(option).copy().withStyle(ChatFormatting.GRAY)),
                        RightsMenu.line("grenzland.startchoice.click", "Klick: hier starten",
                                ChatFormatting.DARK_GRAY)));
                stack.remove(DataComponents.ATTRIBUTE_MODIFIERS); // keine Attribut-Zeilen im Tooltip
                container.setItem(slots[i], stack);
            }
        }

        /**
         * super is never called, so no click moves an item; a click by the viewer on a button slot
         * makes the choice, and every other click resends the full menu so the client shows the
         * unchanged contents.
         */
        @Override
        public void clicked(int slotId, int button, ContainerInput input, Player player) {
            if (player == viewer) {
                for (int i = 0; i < slots.length && i < options.size(); i++) {
                    if (slots[i] == slotId) {
                        choose(viewer, options.get(i));
                        return;
                    }
                }
            }
            sendAllDataToRemote(); // Verweigert Änderungen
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
}
