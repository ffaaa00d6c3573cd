/*
 * Runs the community-mode first-join start choice: a waiting player is marked with an entity tag,
 * made invulnerable, and offered streamers in chat and in a chest menu. Picking a streamer leads
 * to a second menu for the distance, and "allein" skips it; both paths build a list of candidate
 * spots and put a Search into SEARCHES. The server tick drives every Search one step at a time
 * until a spot is chosen, and only then are the team and the player's area committed. PICKED holds
 * the streamer a player has picked but not yet given a distance for, so a reopened menu resumes at
 * the distance step.
 */
package de.selleria.grenzland.border;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.selleria.borderlandse.SeState;
import de.selleria.borderlandse.Streamers;
import de.selleria.borderlandse.TeamColors;
import de.selleria.grenzland.GrenzlandConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.RandomSource;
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
 * Community mode: on their first join, players choose which streamer they
 * want to start near (and how far away), or to start alone.
 *
 * <p>Players still choosing carry a {@code grenzland_startwahl} tag and are
 * invulnerable. The choice can be made in the menu, via chat buttons or
 * with {@code /startwahl}; afterwards a start spot is searched and the
 * player is placed there.
 */
public final class StartChoice {
    /**
     * The entity tag is the single source of truth for "still choosing": isWaiting reads only this
     * tag, and finish is the only place shown that removes it.
     */
    static final String TAG = "grenzland_startwahl";

    /** Pending searches for a free start spot, keyed by player. */
    private static final Map<UUID, Search> SEARCHES = new HashMap<>();

    /** The picked streamer waiting for the distance choice, keyed by player. */
    private static final Map<UUID, String> PICKED = new HashMap<>();

    private StartChoice() {}

    /**
     * Only the in-memory maps are dropped; players keep the tag, so tick() reopens the streamer
     * menu for anyone still waiting, and their search starts over once they choose again.
     */
    public static void clear() {
        SEARCHES.clear();
        PICKED.clear();
    }

    /** Only in community mode. */
    public static boolean enabled() {
        return StartAreas.communityMode();
    }

    public static boolean isWaiting(ServerPlayer player) {
        return player.entityTags().contains(TAG);
    }

    /** The selectable distances in blocks from the config, at most five;
     * falls back to 150, 400 and 1000. */
    private static java.util.List<Integer> distances() {
        java.util.List<Integer> list = new java.util.ArrayList<>();
        for (int d : GrenzlandConfig.get().streamerDistances) {
            // Non-positive entries are skipped and only the first five positive ones are kept, in
            // config order, with duplicates left in place. For example, a config of [0, 200, 500]
            // yields [200, 500]. The cap of five matches the largest slot layout in DistanceMenu.
            if (d > 0 && list.size() < 5) {
                list.add(d);
            }
        }
        if (list.isEmpty()) {
            list.addAll(java.util.List.of(150, 400, 1000));
        }
        return list;
    }

    /**
     * Marks the player as choosing and sends the invitation chat line with
     * one button per streamer plus "Kein Streamer". The menu itself is
     * opened by {@link #tick}.
     */
    static void begin(ServerPlayer player) {
        // The tag and invulnerability are set before any message, so the player is already treated
        // as waiting by tick() and by /startwahl.
        player.addTag(TAG);
        player.setInvulnerable(true);
        // A stale pick would send openFor straight to the distance menu, so it is dropped here and
        // the choice starts at the streamer step.
        PICKED.remove(player.getUUID());

        player.sendSystemMessage(Component.translatableWithFallback("bse.startchoice.chat",
                "Willkommen! Zu welchem Streamer möchtest du? Wähle im Menü oder hier:")
                .withStyle(ChatFormatting.GOLD));
        MutableComponent buttons = Component.empty();
        // Each button runs "/startwahl <id>", so a chat click goes through command() and
        // pickStreamer rather than through the menu.
        for (SeState.Streamer streamer : SeState.get(player.level().getServer()).streamers()) {
            buttons.append(Component.literal("[" + streamer.name() + "]")
                    .withStyle(style -> style.withColor(TeamColors.text(streamer.color())).withBold(true)
                            .withClickEvent(new ClickEvent.RunCommand("/startwahl " + streamer.id()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                                    "Zu " + streamer.name() + " (" + TeamColors.label(streamer.color()) + ")"))))
                    ).append(Component.literal("  "));
        }
        buttons.append(Component.literal("[Kein Streamer]")
                .withStyle(style -> style.withColor(ChatFormatting.GRAY).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/startwahl allein"))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(noneText())))));
        player.sendSystemMessage(buttons);
    }

    private static String noneText() {
        return "Allein starten: etwa " + GrenzlandConfig.get().noStreamerDistance
                + " Blöcke vom nächsten Gebiet entfernt";
    }

    // ---------------------------------------------------------------
    // per-server-tick driver
    // ---------------------------------------------------------------

    public static void tick(MinecraftServer server) {
        // logged-out players' searches and picks end here
        SEARCHES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        PICKED.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);

        // Only tagged players are handled. With no search running, the menu is (re)opened on every
        // tick where neither choice menu is open, so closing it brings it back on the next tick
        // until a choice is made.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!isWaiting(player)) {
                continue;
            }
            Search search = SEARCHES.get(player.getUUID());
            if (search != null) {
                search.progress(player);
            } else if (player.tickCount >= OPEN_DELAY_TICKS
                    && !(player.containerMenu instanceof StreamerMenu)
                    && !(player.containerMenu instanceof DistanceMenu)) {
                // OPEN_DELAY_TICKS holds the first opening back until the player has existed for
                // that many ticks.
                openFor(player);
            }
        }
    }

    /**
     * Decides which menu (re)opens: the distance menu of the picked
     * streamer once a pick happened, the streamer menu otherwise.
     * "Zurück" clears the pick first.
     */
    private static void openFor(ServerPlayer player) {
        // If the picked id no longer resolves to a streamer, the player falls back to the streamer
        // menu instead of seeing a distance menu for a missing streamer.
        String picked = PICKED.get(player.getUUID());
        SeState.Streamer streamer = picked == null
                ? null : SeState.get(player.level().getServer()).streamer(picked);
        if (streamer != null) {
            openDistance(player, streamer);
        } else {
            openStreamers(player);
        }
    }

    // ---------------------------------------------------------------
    // the start-spot search
    // ---------------------------------------------------------------

    /**
     * Stepwise: loads the chunks around one candidate at a time with a
     * portal ticket, scores the candidate once its corners are loaded, and
     * finishes at the first perfect score or, when the candidates run out,
     * with the best one found.
     */
    private static final class Search {
        /** Hard limit waiting for a candidate's chunks. */
        private static final int CANDIDATE_TIMEOUT_TICKS = 600;

        /**
         * Each entry is a block position {x, z}, tried in list order; index points at the
         * candidate currently loading or being scored.
         */
        private final java.util.List<int[]> candidates;
        /** The chosen streamer id, or null for none. */
        private final String team;
        private int index;
        /**
         * The server tick count at the last request; progress subtracts it from the current tick
         * count to get how long this candidate has waited.
         */
        private int requestedAt;
        private int bestX;
        private int bestZ;
        /**
         * Starting at -1 lets the first candidate scored zero or higher replace it; a value still
         * below zero at the end means no candidate was ever scored.
         */
        private int bestScore = -1;

        private Search(java.util.List<int[]> candidates, String team) {
            this.candidates = candidates;
            this.team = team;
        }

        /** Requests the chunks around the current candidate with a portal
         * ticket of radius 1. */
        private void request(ServerLevel level) {
            int[] c = candidates.get(index);
            // Block coordinates become chunk coordinates with an arithmetic shift by 4, which also
            // floors negatives correctly, e.g. x = -5 gives chunk -1.
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL,
                    new ChunkPos(c[0] >> 4, c[1] >> 4), 1);
            requestedAt = level.getServer().getTickCount();
        }

        private boolean ready(ServerLevel level) {
            int[] c = candidates.get(index);
            int r = Math.max(0, GrenzlandConfig.get().startRadius);
            // A candidate counts as ready only when the chunks under all four corners of the
            // square of half-width startRadius are loaded. getChunkNow does not load anything, so
            // this check never forces a chunk load.
            for (int[] o : new int[][]{{-r, -r}, {-r, r}, {r, -r}, {r, r}}) {
                if (level.getChunkSource().getChunkNow((c[0] + o[0]) >> 4, (c[1] + o[1]) >> 4) == null) {
                    return false;
                }
            }
            return true;
        }

        private void progress(ServerPlayer player) {
            ServerLevel overworld = player.level().getServer().overworld();
            int waited = overworld.getServer().getTickCount() - requestedAt;
            if (!ready(overworld)) {
                if (waited < CANDIDATE_TIMEOUT_TICKS) {
                    // a heartbeat in case a ticket vanished
                    if (waited % 200 < 5) {
                        int since = requestedAt;
                        request(overworld);
                        requestedAt = since;
                    }
                    return;
                }
                // hard timeout for this candidate - on to the next one
            } else {
                // Scoring happens only on a tick where ready() returned true for this candidate,
                // so StartAreas.score sees loaded chunks.
                int[] c = candidates.get(index);
                int score = StartAreas.score(overworld, c[0], c[1],
                        Math.max(0, GrenzlandConfig.get().startRadius));
                // Only a strictly higher score replaces the best, so on ties the earlier candidate
                // in the list is kept.
                if (score > bestScore) {
                    bestScore = score;
                    bestX = c[0];
                    bestZ = c[1];
                }
                // A score of 11 ends the search at once, and the remaining candidates are never
                // requested.
                if (score == StartAreas.MAX_SCORE) {
                    finish(player, overworld);
                    return;
                }
            }
            // Reached after a scored candidate below 11 or after a candidate that was given up on;
            // the next candidate gets its own ticket and a fresh requestedAt.
            if (++index < candidates.size()) {
                request(overworld);
            } else {
                // With every candidate skipped, bestX and bestZ would still be 0, so the first
                // candidate is used instead of the world origin.
                if (bestScore < 0) {
                    // nothing ever loaded: take the first candidate blindly
                    bestX = candidates.get(0)[0];
                    bestZ = candidates.get(0)[1];
                }
                finish(player, overworld);
            }
        }

        private void finish(ServerPlayer player, ServerLevel overworld) {
            // The search and the pick are removed and the tag is cleared first, so the next tick()
            // neither drives this search again nor reopens a menu for the player.
            SEARCHES.remove(player.getUUID());
            PICKED.remove(player.getUUID());
            player.removeTag(TAG);
            player.setInvulnerable(false);

            // the team is only committed now that a spot is found
            SeState.get(overworld.getServer()).setTeam(player.getUUID(), team);

            // The player is placed at StartAreas.standAt for the best column found; the team is
            // set just before this, so a team of null is recorded for the "Kein Streamer" path.
            StartAreas.placeNewPlayer(player, GrenzlandState.get(overworld.getServer()),
                    StartAreas.standAt(overworld, bestX, bestZ));
            if (team != null) {
                SeState.Streamer streamer = SeState.get(overworld.getServer()).streamer(team);
                if (streamer != null) {
                    // The confirmation appears only if the streamer id still resolves; the team
                    // has been set either way.
                    player.sendSystemMessage(Component.literal("Du gehörst jetzt zu ")
                            .withStyle(ChatFormatting.GOLD)
                            .append(Streamers.colored(streamer).withStyle(ChatFormatting.BOLD))
                            .append(Component.literal(" – deine Fläche hat seine Farbe ("
                                    + TeamColors.label(streamer.color()) + ").")
                                    .withStyle(ChatFormatting.GOLD)));
                }
            }
            // The sound is played at the player's position after placement, so it plays at the new
            // start spot.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
        }
    }

    /** Ticks after joining before the menu opens. */
    private static final int OPEN_DELAY_TICKS = 40;
    /** The "no streamer" choice. Also the key used by the /startwahl command. */
    private static final String NONE = "allein";

    private static void openStreamers(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new StreamerMenu(id, inv, player, new SimpleContainer(36)),
                Component.translatableWithFallback("bse.startchoice.title", "Zu welchem Streamer?")));
    }

    private static void openDistance(ServerPlayer player, SeState.Streamer streamer) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new DistanceMenu(id, inv, player, new SimpleContainer(27), streamer),
                Component.literal("Wie weit von " + streamer.name() + "?")));
    }

    // ---------------------------------------------------------------
    // the streamer menu
    // ---------------------------------------------------------------

    /** First step: one button per streamer plus "Kein Streamer". */
    private static final class StreamerMenu extends ChestMenu {
        private final ServerPlayer viewer;
        /** Slot index -> the streamer id behind it (NONE for "kein Streamer"). */
        private final Map<Integer, String> slots = new HashMap<>();

        private StreamerMenu(int id, Inventory inv, ServerPlayer viewer, SimpleContainer container) {
            // Four rows of nine give slots 0 to 35, matching the 36-slot container created in
            // openStreamers.
            super(MenuType.GENERIC_9x4, id, inv, container, 4);
            this.viewer = viewer;

            // Every slot is first filled with a blank-named pane with its tooltip hidden, so any
            // slot not overwritten below is inert filler that has no entry in slots.
            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 36; i++) {
                container.setItem(i, filler.copy());
            }

            MinecraftServer server = viewer.level().getServer();
            // row 1: the headline with the rules
            container.setItem(4, RightsMenu.button(Items.COMPASS,
                    Component.literal("Willkommen auf dem Streamer-Server!").withStyle(ChatFormatting.GOLD),
                    java.util.List.of(
                            RightsMenu.line("bse.startchoice.info_1", "Wähle einen Streamer: Du startest in seiner Nähe", ChatFormatting.GRAY),
                            RightsMenu.line("bse.startchoice.info_2", "und deine 5x5-Fläche bekommt seine Farbe.", ChatFormatting.GRAY),
                            RightsMenu.line("bse.startchoice.info_3", "Das geht nur jetzt und lässt sich nicht ändern.", ChatFormatting.YELLOW))));

            // rows 2-3: one wool block per streamer
            java.util.List<SeState.Streamer> streamers = SeState.get(server).streamers();
            Map<String, String> teams = SeState.get(server).teams();
            // Streamers fill slots 9 to 26 (rows two and three), so at most 18 are shown; any
            // further streamers are only reachable through /startwahl.
            int slot = 9;
            for (SeState.Streamer streamer : streamers) {
                if (slot > 26) {
                    break;
                }
                // The member count is the number of team entries whose value equals this
                // streamer's id, counted again each time the menu is built.
                long members = teams.values().stream().filter(team -> team.equals(streamer.id())).count();
                ItemStack item = RightsMenu.button(TeamColors.wool(streamer.color()),
                        Streamers.colored(streamer).withStyle(ChatFormatting.BOLD),
                        java.util.List.of(
                                RightsMenu.plain(Component.literal("Farbe: " + TeamColors.label(streamer.color()))
                                        .withStyle(style -> style.withColor(TeamColors.text(streamer.color())))),
                                RightsMenu.plain(Component.literal(members + " Spieler, "
                                        + Streamers.areaOf(server, streamer.id()) + " Blöcke Fläche")
                                        .withStyle(ChatFormatting.GRAY)),
                                RightsMenu.line("bse.startchoice.pick", "Klick: zu diesem Streamer", ChatFormatting.DARK_GRAY)));
                container.setItem(slot, item);
                slots.put(slot, streamer.id());
                slot++;
            }
            // The barrier goes in slot 13, the middle of row two, which no streamer button
            // occupies when the list is empty, and it gets no entry in slots, so clicking it does
            // nothing.
            if (streamers.isEmpty()) {
                container.setItem(13, RightsMenu.button(Items.BARRIER,
                        Component.literal("Noch keine Streamer").withStyle(ChatFormatting.GRAY),
                        java.util.List.of(RightsMenu.line("bse.startchoice.none_yet", "Der Server-Admin legt sie mit /streamer an.", ChatFormatting.DARK_GRAY))));
            }

            // row 4: start alone - no streamer
            container.setItem(31, RightsMenu.button(Items.GRASS_BLOCK,
                    Component.literal("Kein Streamer").withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    java.util.List.of(
                            RightsMenu.plain(Component.literal(noneText()).withStyle(ChatFormatting.GRAY)),
                            RightsMenu.line("bse.startchoice.none_2", "Ganz für dich – lange Wege zu den anderen.", ChatFormatting.GRAY),
                            RightsMenu.line("bse.startchoice.click", "Klick: hier starten", ChatFormatting.DARK_GRAY))));
            // Slot 31 is the middle of the bottom row; mapping it to NONE is what makes clicked()
            // call chooseNone.
            slots.put(31, NONE);
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
            // Only the viewer's clicks on mapped slots act, and super.clicked is never called, so
            // no item can be picked up or moved in this menu.
            if (player == viewer && slots.containsKey(slotId)) {
                String choice = slots.get(slotId);
                if (choice.equals(NONE)) {
                    chooseNone(viewer);
                } else {
                    SeState.Streamer streamer = SeState.get(viewer.level().getServer()).streamer(choice);
                    // If the streamer was removed after the menu was built, the click is ignored
                    // and the menu stays open.
                    if (streamer != null) {
                        // the second question comes next
                        PICKED.put(viewer.getUUID(), streamer.id());
                        openDistance(viewer, streamer);
                    }
                }
                return;
            }
            // nothing can be moved; resync the client
            sendAllDataToRemote();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Returning EMPTY makes shift-clicks move nothing between the menu and the player
            // inventory.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu belongs to exactly one player; any other player is reported as not valid.
            return player == viewer;
        }
    }

    // ---------------------------------------------------------------
    // the distance menu (9x3, second step)
    // ---------------------------------------------------------------

    /** Pick the distance from the streamer's center. The team is only
     * committed (see {@link Search#finish}) once a spot is found. */
    private static final class DistanceMenu extends ChestMenu {
        private final ServerPlayer viewer;
        private final SeState.Streamer streamer;
        private final java.util.List<Integer> options;
        /** Option index -> the display slot, spread over the middle row. */
        private final int[] slots;

        private DistanceMenu(int id, Inventory inv, ServerPlayer viewer,
                SimpleContainer container, SeState.Streamer streamer) {
            super(MenuType.GENERIC_9x3, id, inv, container, 3);
            this.viewer = viewer;
            this.streamer = streamer;
            this.options = distances();
            // The middle row is slots 9 to 17. Options are spread symmetrically, e.g. three
            // options land on 11, 13 and 15. The default case covers five, the most distances()
            // returns, and distances() never returns an empty list.
            this.slots = switch (options.size()) {
                case 1 -> new int[]{13};
                case 2 -> new int[]{11, 15};
                case 3 -> new int[]{11, 13, 15};
                case 4 -> new int[]{10, 12, 14, 16};
                default -> new int[]{9, 11, 13, 15, 17};
            };

            // Unlike the streamer menu, the filler pane takes the streamer's color.
            ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.pick(TeamColors.dye(streamer.color())));
            filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
            for (int i = 0; i < 27; i++) {
                container.setItem(i, filler.copy());
            }

            container.setItem(4, RightsMenu.button(TeamColors.wool(streamer.color()),
                    Streamers.colored(streamer).withStyle(ChatFormatting.BOLD),
                    java.util.List.of(
                            RightsMenu.plain(Component.literal("Wie weit von seinem Mittelpunkt möchtest du starten?")
                                    .withStyle(ChatFormatting.GRAY)),
                            RightsMenu.plain(Component.literal("Deine Fläche wird "
                                    + TeamColors.label(streamer.color()) + ".")
                                    .withStyle(style -> style.withColor(TeamColors.text(streamer.color())))))));

            Item[] icons = {Items.OAK_SAPLING, Items.SPRUCE_SAPLING, Items.ENDER_EYE, Items.ELYTRA, Items.FEATHER};
            for (int i = 0; i < options.size(); i++) {
                int d = options.get(i);
                // The label depends only on the number: 150 gives the "close" text, 400 the middle
                // one (300 up to 799), and 1000 or more the far one.
                String desc = d < 300 ? "Ganz nah dran – mitten im Geschehen"
                        : d < 800 ? "In der Nähe – etwas mehr Ruhe" : "Weit draußen – viel Platz für dich";
                // Icons follow option order; with the five-option cap every option gets its own
                // icon, and the last icon would be reused for any index past the array.
                ItemStack item = RightsMenu.button(icons[Math.min(i, icons.length - 1)],
                        Component.literal(d + " Blöcke").withStyle(ChatFormatting.GREEN),
                        java.util.List.of(RightsMenu.plain(Component.literal(desc).withStyle(ChatFormatting.GRAY)),
                                RightsMenu.line("bse.startchoice.click", "Klick: hier starten", ChatFormatting.DARK_GRAY)));
                item.remove(DataComponents.ATTRIBUTE_MODIFIERS);
                container.setItem(slots[i], item);
            }

            container.setItem(18, RightsMenu.button(Items.ARROW,
                    Component.literal("Zurück").withStyle(ChatFormatting.YELLOW),
                    java.util.List.of(RightsMenu.line("bse.startchoice.back", "Anderen Streamer wählen", ChatFormatting.GRAY))));
        }

        @Override
        public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
            if (player == viewer) {
                // Slot 18 is the bottom-left corner; dropping the pick there is what makes a later
                // openFor show the streamer menu again.
                if (slotId == 18) {
                    PICKED.remove(viewer.getUUID());
                    openStreamers(viewer);
                    return;
                }
                // Clicks are matched by slot position back to the option index, so the distance
                // comes from options, not from the item shown.
                for (int i = 0; i < slots.length && i < options.size(); i++) {
                    if (slots[i] == slotId) {
                        chooseStreamer(viewer, streamer, options.get(i));
                        return;
                    }
                }
            }
            // Reached for another player's clicks and for filler slots; nothing changes and the
            // client view is refreshed.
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
     * Start spots without any streamer: about {@code distance} blocks away
     * from every claimed chunk, walking out from {@code spawn} in random
     * directions. Spots in water biomes are skipped; at most {@code count}
     * spots are returned, and at least one.
     */
    public static java.util.List<int[]> farCandidates(ServerLevel level, DimBorder border,
            BlockPos spawn, RandomSource random, int distance, int count) {
        // Every claimed chunk becomes one center point, and walkOut measures free space against
        // these points.
        java.util.List<int[]> centers = occupiedChunkCenters(border);
        java.util.List<int[]> found = new java.util.ArrayList<>();
        // At most 48 random directions are tried; the loop stops early once count spots are found,
        // and directions where walkOut gives up or lands in a water biome are skipped.
        for (int i = 0; i < 48 && found.size() < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int[] candidate = walkOut(centers, spawn.getX(), spawn.getZ(), angle, distance);
            if (candidate == null) {
                continue;
            }
            if (StartAreas.isWaterBiome(level, candidate[0], candidate[1])) {
                continue;
            }
            found.add(candidate);
        }
        // The fallback guarantees a non-empty list for Search: one more random walk, and if that
        // fails too, the point distance blocks east of spawn. Neither fallback is checked for
        // water.
        if (found.isEmpty()) {
            double angle = random.nextDouble() * Math.PI * 2;
            int[] candidate = walkOut(centers, spawn.getX(), spawn.getZ(), angle, distance);
            found.add(candidate != null ? candidate : new int[]{spawn.getX() + distance, spawn.getZ()});
        }
        return found;
    }

    /** The centers of every chunk currently claimed by the border. */
    static java.util.List<int[]> occupiedChunkCenters(DimBorder border) {
        java.util.List<int[]> centers = new java.util.ArrayList<>();
        if (border == null) {
            return centers;
        }
        LongOpenHashSet chunks = new LongOpenHashSet();
        // Border keys are decoded to block coordinates and shifted into chunk coordinates. The set
        // merges all keys in the same chunk into one entry, so each chunk yields a single center.
        for (long key : border.toArray()) {
            chunks.add(ChunkPos.pack(DimBorder.keyX(key) >> 4, DimBorder.keyZ(key) >> 4));
        }
        // The center is the chunk origin plus 8, e.g. chunk -1 gives -16 + 8 = -8.
        chunks.forEach(pos -> centers.add(
                new int[]{ChunkPos.getX(pos) * 16 + 8, ChunkPos.getZ(pos) * 16 + 8}));
        return centers;
    }

    /**
     * Walks out from the origin in a fixed direction and returns the first
     * point at least {@code distance} blocks (minus a 12-block margin per
     * center) away from every center, or null after 4000 steps.
     * Without centers it returns the point at exactly {@code distance}.
     */
    static int[] walkOut(java.util.List<int[]> centers, int originX, int originZ,
            double angle, int distance) {
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);
        // With no centers every point is free, so the walk starts at distance and returns on the
        // first step; otherwise it starts at the origin.
        double r = centers.isEmpty() ? distance : 0;
        for (int step = 0; step < 4000; step++) {
            int x = originX + (int) Math.round(cosA * r);
            int z = originZ + (int) Math.round(sinA * r);
            double nearest = Double.MAX_VALUE;
            for (int[] c : centers) {
                double dx = c[0] - x;
                double dz = c[1] - z;
                double d2 = dx * dx + dz * dz;
                if (d2 < nearest) {
                    nearest = d2;
                }
            }
            // center distance minus a 12-block margin = free space
            double free = centers.isEmpty() ? distance : Math.sqrt(nearest) - 12;
            // Example with distance 400: at r = 0 the nearest center is 100 away, so free = 88 and
            // r grows by 312; at r = 312 the nearest is 350, free = 338, so r grows by 62 to 374.
            if (free >= distance) {
                return new int[]{x, z};
            }
            // A step equal to the shortfall is the least that could close it, since moving s
            // blocks raises the distance to any center by at most s. The minimum of 16 keeps the
            // walk moving when the shortfall is tiny.
            r += Math.max(16, distance - free);
        }
        // Each of the 4000 steps covers at least 16 blocks, so null means no free point turned up
        // within at least 64000 blocks along this direction.
        return null;
    }

    private static void chooseStreamer(ServerPlayer player, SeState.Streamer streamer, int distance) {
        // The guard stops a second search when the player has already left the waiting phase or
        // clicks again while a search is running, whether through the menu or the command.
        if (busy(player)) {
            return;
        }
        closeMenus(player);
        player.sendSystemMessage(Component.literal("Suche einen guten Startplatz "
                + distance + " Blöcke von " + streamer.name() + " …").withStyle(ChatFormatting.GRAY));
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server.overworld();
        // Candidates come from a ring between distance and distance plus the configured width
        // around the streamer's stored position; a negative width is clamped to 0.
        int width = Math.max(0, GrenzlandConfig.get().streamerRingWidth);
        // distances of 1000 and more try fewer candidates
        java.util.List<int[]> all = StartAreas.candidates(overworld, GrenzlandState.get(server)
                        .getBorder("minecraft:overworld"),
                new BlockPos(streamer.x(), streamer.y(), streamer.z()), player.getRandom(),
                distance, distance + width, distance >= 1000 ? StartAreas.FAR_TERRAIN_CHECKS : StartAreas.TERRAIN_CHECKS);
        // The team id goes into the Search and is only written in finish, so leaving during the
        // search commits nothing.
        start(player, overworld, new Search(all, streamer.id()));
    }

    /** "Kein Streamer": start at a fixed distance from the existing areas. */
    private static void chooseNone(ServerPlayer player) {
        if (busy(player)) {
            return;
        }
        closeMenus(player);
        PICKED.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server.overworld();
        // Clamped at 0, so a negative config value means starting right at the edge of the claimed
        // area.
        int distance = Math.max(0, GrenzlandConfig.get().noStreamerDistance);
        player.sendSystemMessage(Component.literal("Suche einen Platz etwa " + distance
                + " Blöcke vom nächsten Gebiet entfernt …").withStyle(ChatFormatting.GRAY));
        // The walk starts at the server's respawn position and asks for at most four spots, and
        // farCandidates always returns at least one.
        java.util.List<int[]> all = farCandidates(overworld, GrenzlandState.get(server)
                        .getBorder("minecraft:overworld"),
                server.getRespawnData().pos(), player.getRandom(), distance, 4);
        start(player, overworld, new Search(all, null));
    }

    private static boolean busy(ServerPlayer player) {
        // True both for players who are no longer waiting and for players who already have a
        // search running.
        return !isWaiting(player) || SEARCHES.containsKey(player.getUUID());
    }

    /** Closes an open choice menu before the search starts. */
    private static void closeMenus(ServerPlayer player) {
        // Only the two choice menus are closed; any other open container is left alone.
        if (player.containerMenu instanceof StreamerMenu
                || player.containerMenu instanceof DistanceMenu) {
            player.closeContainer();
        }
    }

    private static void start(ServerPlayer player, ServerLevel overworld, Search search) {
        // The first chunk ticket is requested right away, so the next tick() can already find the
        // candidate's chunks loaded or still loading.
        SEARCHES.put(player.getUUID(), search);
        search.request(overworld);
    }

    // ---------------------------------------------------------------
    // the /startwahl command
    // ---------------------------------------------------------------

    /**
     * {@code /startwahl} opens the menu again; {@code /startwahl <streamer>}
     * or {@code /startwahl allein} picks straight away, optionally with a
     * distance. The streamer id is a free word with suggestions. It stops
     * working once the player has left the waiting phase.
     */
    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command only reopens the menu for a waiting player and returns 1 even when it
        // does nothing.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("startwahl")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    if (isWaiting(player)) {
                        openFor(player);
                    }
                    return 1;
                });
        // A single word is accepted, so suggestions are only hints: any unknown word reaches
        // command() and gets the "unknown" failure there.
        root.then(Commands.argument("wahl", StringArgumentType.word())
                .suggests((ctx, b) -> {
                    java.util.List<String> keys = new java.util.ArrayList<>();
                    keys.add(NONE);
                    SeState.get(ctx.getSource().getServer()).streamers()
                            .forEach(s -> keys.add(s.id()));
                    return SharedSuggestionProvider.suggest(keys, b);
                })
                .executes(ctx -> command(ctx.getSource(), StringArgumentType.getString(ctx, "wahl"), 0))
                // the distance in blocks, optional
                .then(Commands.argument("abstand", IntegerArgumentType.integer(1))
                        .executes(ctx -> command(ctx.getSource(),
                                StringArgumentType.getString(ctx, "wahl"),
                                IntegerArgumentType.getInteger(ctx, "abstand")))));
        dispatcher.register(root);
    }

    private static int command(CommandSourceStack source, String key, int distance)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Once the tag is gone, every form of the command fails here, before the choice is even
        // looked at.
        if (!isWaiting(player)) {
            source.sendFailure(Component.translatableWithFallback("grenzland.startchoice.done",
                    "Du hast dein Startgebiet schon – die Wahl gibt es nur beim ersten Betreten."));
            return 0;
        }
        if (key.equals(NONE)) {
            chooseNone(player);
            return 1;
        }
        SeState.Streamer streamer = SeState.get(source.getServer()).streamer(key);
        if (streamer == null) {
            source.sendFailure(Component.translatableWithFallback("grenzland.startchoice.unknown",
                    "Diese Wahl gibt es nicht."));
            return 0;
        }
        // A distance of 0 comes only from the no-number form, because the "abstand" argument must
        // be at least 1.
        if (distance <= 0) {
            pickStreamer(player, streamer);
            return 1;
        }
        // an exact distance may only be one of the configured choices - no
        // silent clamping, the feedback tells the possible values
        if (!distances().contains(distance)) {
            // The failure lists the allowed values, e.g. "Möglich sind: [150, 400, 1000]" with the
            // built-in fallback distances.
            source.sendFailure(Component.literal("Möglich sind: " + distances()));
            return 0;
        }
        chooseStreamer(player, streamer, distance);
        return 1;
    }

    /** Streamer without distance: shows the distance question both in chat
     * and as a menu - the chat links run the same command with the number. */
    private static void pickStreamer(ServerPlayer player, SeState.Streamer streamer) {
        // Recording the pick means that if the player closes the distance menu, tick() reopens the
        // distance menu for this streamer rather than the streamer list.
        PICKED.put(player.getUUID(), streamer.id());
        MutableComponent line = Component.literal("Wie weit von " + streamer.name() + "? ")
                .withStyle(ChatFormatting.GOLD);
        for (int d : distances()) {
            line.append(Component.literal("[" + d + " Blöcke]")
                    .withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                            .withClickEvent(new ClickEvent.RunCommand(
                                    "/startwahl " + streamer.id() + " " + d))))
                    .append(Component.literal("  "));
        }
        player.sendSystemMessage(line);
        // The chat buttons and the menu lead to the same chooseStreamer path, and busy() makes
        // sure only the first of them starts a search.
        openDistance(player, streamer);
    }
}
