/*
 * Runs world events for players who stand together. Every tick, the multi-tick events in RUNNING
 * and the monster wave advance. Once per second, a counter in SeState moves toward the configured
 * interval, and when it is reached each eligible group may start an event picked by weight. Groups
 * come from splitting each dimension's players by border component and then taking the largest set
 * of players who are all within maxDistance of each other. start dispatches to the handler for
 * each type, falls back to the treasure chest when a handler returns false, and records successful
 * events. register must run for the load-time cleanup of leftover event enemies, and clear resets
 * the shared static lists.
 */
package de.selleria.borderlandse.events;

import de.selleria.borderlandse.SeState;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.StartChoice;
import de.selleria.grenzland.item.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Weltereignisse, die rund um zusammenstehende Spieler passieren
 * (Grenzsteinregen, Sternschnuppen, Schatzkiste, …). Geprüft wird in festem
 * Turnus mit der Konfig-Chance, erst ab <code>eventMinPlayers</code> Spielern
 * auf dem Server. Jede Gruppe kann ihr eigenes Ereignis auslösen.
 */
public final class Events {
    /** Ein Ereignis, das über mehrere Ticks läuft (z.B. eine Monsterwelle). */
    public interface Running {
        /** @return true, wenn fertig und entfernt werden soll */
        boolean tick(MinecraftServer server, int tick);

        /** Räumt auf (beim Leeren der Liste oder nach einem Fehler). */
        default void stop(MinecraftServer server) {
        }
    }

    public record Group(ServerLevel level, List<ServerPlayer> players, BlockPos center) {
        /**
         * Joins the player names with commas and puts "und" before the last one, so ["A","B","C"]
         * becomes "A, B und C". A single name is returned as is, and an empty player list gives
         * "".
         */
        public String names() {
            List<String> n = new ArrayList<>();
            players.forEach(p -> n.add(p.getName().getString()));
            return n.size() <= 1
                ? String.join("", n)
                : String.join(", ", n.subList(0, n.size() - 1)) + " und " + n.getLast();
        }
    }

    /**
     * The known event ids. available() accepts any of these by default, and start() returns false
     * for an id that has no case in its switch.
     */
    public static final List<String> TYPES = List.of("raid", "npc", "goblin", "erde", "gluecksrad",
        "monsterwelle", "schatzkiste", "sternschnuppen", "wettrennen", "gluecksstunde", "grenzsteinregen");
    /**
     * Multi-tick events registered through add(). tick() drops each one as soon as its tick
     * returns true or throws.
     */
    private static final List<Running> RUNNING = new ArrayList<>();
    /** UUIDs der Event-Gegner dieser Sitzung; andere mit Event-Tag werden beim Laden entfernt. */
    static final Set<UUID> ACTIVE = new HashSet<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private Events() {
    }

    public static void register() {
        MonsterWave.register();
        GoblinEvent.register();
        // Übrig gebliebene Event-Gegner (nicht mehr in ACTIVE bzw. Welle vorbei) beim Laden entfernen.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            Set<String> tags = entity.entityTags();
            if (tags.isEmpty()) return;
            // Raid and goblin enemies are stale when their UUID is not in ACTIVE.
            boolean stale = (tags.contains("bse_raid") || tags.contains("bse_event_goblin"))
                && !ACTIVE.contains(entity.getUUID());
            // Wave enemies are only checked when not already stale, and they are discarded
            // whenever the stored monster-night value is anything other than 2.
            if (!stale && tags.contains("bse_welle")) {
                stale = SeState.get(level.getServer()).monsterNight() != 2;
            }
            if (stale) entity.discard();
        });
    }

    /** Beendet alle laufenden Ereignisse und leert die Listen. */
    public static void clear(MinecraftServer server) {
        // Each stop is guarded separately, so one failing event still lets the rest stop and lets
        // the lists be cleared afterwards.
        for (Running r : RUNNING) {
            try {
                r.stop(server);
            } catch (RuntimeException e) {
                Grenzland.LOGGER.warn("Ereignis ließ sich nicht sauber beenden: {}", e.toString());
            }
        }
        RUNNING.clear();
        ACTIVE.clear();
        MonsterWave.clear();
    }

    public static void add(Running running) {
        RUNNING.add(running);
    }

    public static void tick(MinecraftServer server, int tick) {
        if (!RUNNING.isEmpty()) {
            RUNNING.removeIf(run -> {
                try {
                    return run.tick(server, tick);
                } catch (RuntimeException e) {
                    Grenzland.LOGGER.error("Ereignis abgebrochen (Fehler)", e);
                    // An event that throws gets a chance to clean up and is then removed, so it is
                    // not ticked again.
                    run.stop(server);
                    return true;
                }
            });
        }
        // The monster wave is ticked on every call, independent of the RUNNING list and of the
        // event timing below.
        MonsterWave.tick(server, tick);

        // The rest runs only when tick % 20 equals 11, so it runs once per 20 ticks.
        if (tick % 20 != 11) return;
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // With too few players online, the counter is neither advanced nor reset, so the interval
        // pauses. An eventMinPlayers of 0 or less is treated as 1.
        if (!cfg.events || server.getPlayerList().getPlayerCount() < Math.max(1, cfg.eventMinPlayers)) return;

        // Ereignis-Rolle in festem Turnus (eventIntervalMinutes), gezählt in Sekunden.
        SeState se = SeState.get(server);
        long seconds = se.eventSeconds() + 1;
        // Example: eventIntervalMinutes 15 gives 900 seconds. The counter is stored up to 899, and
        // on the next qualifying second it reaches 900, is reset to 0 and a roll happens.
        if (seconds < Math.max(1, cfg.eventIntervalMinutes) * 60L) {
            se.setEventSeconds(seconds);
            return;
        }
        se.setEventSeconds(0);
        roll(server);
    }

    /** Wie lang es noch bis zur nächsten Ereignis-Rolle dauert (Sekunden). */
    public static long secondsUntilCheck(MinecraftServer server) {
        // Example: an interval of 10 minutes and a counter of 250 give 600 − 250 = 350. The outer
        // max keeps the result at 0 if the interval was lowered below the current counter.
        return Math.max(0, Math.max(1, GrenzlandConfig.get().eventIntervalMinutes) * 60L
            - SeState.get(server).eventSeconds());
    }

    static void roll(MinecraftServer server) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // Groups need the same minimum player count as the server-wide check in tick().
        List<Group> groups = findGroups(server, Math.max(1, cfg.eventMinPlayers), cfg.eventMaxDistance);
        Grenzland.LOGGER.info("Ereignis-Prüfung: {} Gruppe(n)", groups.size());
        for (Group g : groups) {
            // Each group rolls on its own against eventChance (0.25 means 25 % per group), and
            // pick runs again for each one, so different groups can get different event types.
            if (RANDOM.nextDouble() < cfg.eventChance) start(pick(server), g, false);
        }
    }

    /** Wählt per Gewicht aus <code>eventWeights</code>, nur verfügbare Ereignisse. */
    static String pick(MinecraftServer server) {
        // The config map is copied so that removing unavailable types leaves the config untouched.
        // The LinkedHashMap keeps the config's order for the walk below.
        Map<String, Integer> weights = new LinkedHashMap<>(GrenzlandConfig.get().eventWeights);
        weights.keySet().removeIf(type -> !available(server, type));
        // Negative weights count as 0, both here and in the walk, so such types can never be
        // picked.
        int total = weights.values().stream().mapToInt(w -> Math.max(0, w)).sum();
        if (total <= 0) return "erde"; // Sicherheitsnetz: die geht immer
        // Example: weights erde=2 and raid=3 give a total of 5. With r=3, erde leaves 1, then raid
        // leaves −2 < 0, so "raid" is returned.
        int r = RANDOM.nextInt(total);
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            r -= Math.max(0, e.getValue());
            if (r < 0) return e.getKey();
        }
        // Since r < total, the loop always returns first, and this line only satisfies the
        // compiler.
        return "erde";
    }

    /**
     * "npc" needs the mod "npcwerkstatt", and "monsterwelle" needs a monster-night value of 0. Any
     * other type must be listed in TYPES, so unknown keys from the config are dropped in pick.
     */
    static boolean available(MinecraftServer server, String type) {
        return switch (type) {
            case "npc" -> FabricLoader.getInstance().isModLoaded("npcwerkstatt");
            case "monsterwelle" -> SeState.get(server).monsterNight() == 0;
            default -> TYPES.contains(type);
        };
    }

    /** Führt ein Ereignis aus; schlägt es fehl, wird (außer bei forced) die Schatzkiste versucht. */
    public static boolean start(String type, Group g, boolean forced) {
        MinecraftServer server = g.level().getServer();
        boolean ok = switch (type) {
            case "erde" -> dirtForAll(server, g);
            case "gluecksrad" -> wheelReset(server, g);
            case "gluecksstunde" -> luckyHour(server, g);
            case "grenzsteinregen" -> StarRain.stones(g);
            case "sternschnuppen" -> StarRain.stars(g);
            case "schatzkiste" -> TreasureEvent.start(g);
            case "wettrennen" -> ContestEvent.start(g);
            case "goblin" -> GoblinEvent.start(g);
            case "raid" -> RaidEvent.start(g);
            case "monsterwelle" -> MonsterWave.schedule(server, g);
            case "npc" -> NpcEvent.start(g);
            default -> false;
        };
        if (!ok && !type.equals("schatzkiste") && !forced) {
            Grenzland.LOGGER.info("Ereignis {} ging nicht – stattdessen Schatzkiste", type);
            return start("schatzkiste", g, false);
        }
        if (ok) {
            SeState.get(server).countEvent(type);
            Grenzland.LOGGER.info("Ereignis {} bei {} ({} {} {})", type, g.names(),
                g.level().dimension().identifier(), g.center().getX(), g.center().getZ());
        }
        return ok;
    }

    /**
     * Teilt die Spieler je Dimension nach zusammenhängendem Gebietsteil auf und bildet
     * daraus Gruppen mit mindestens <code>min</code> Spielern, die alle höchstens
     * <code>maxDistance</code> auseinander stehen.
     */
    public static List<Group> findGroups(MinecraftServer server, int min, double maxDistance) {
        List<Group> result = new ArrayList<>();
        // Only the Overworld and the Nether are searched. getLevel can return null, which the loop
        // skips.
        for (ServerLevel level : new ServerLevel[]{server.overworld(), server.getLevel(Level.NETHER)}) {
            // Dimensions whose border is open or has no DimBorder never produce groups.
            if (level == null || BorderManager.isOpen(level)) continue;
            DimBorder border = BorderManager.get(level);
            if (border == null) continue;

            Map<Integer, List<ServerPlayer>> buckets = new HashMap<>();
            for (ServerPlayer p : level.players()) {
                // Spectators, dead or dying players, and players waiting in StartChoice are left
                // out.
                if (p.isSpectator() || p.isDeadOrDying() || StartChoice.isWaiting(p)) continue;
                // A negative id means the player is outside the zone. Players in different
                // components are never grouped, however close they stand.
                int id = border.componentId(Mth.floor(p.getX()), Mth.floor(p.getZ()));
                if (id < 0) continue; // außerhalb der Zone
                buckets.computeIfAbsent(id, k -> new ArrayList<>()).add(p);
            }
            for (List<ServerPlayer> pool : buckets.values()) {
                List<ServerPlayer> rest = new ArrayList<>(pool);
                // Repeatedly takes the largest clique and removes its members until too few are
                // left or the best clique is smaller than min. This can produce several groups per
                // component.
                while (rest.size() >= min) {
                    List<ServerPlayer> best = largestClique(rest, maxDistance);
                    if (best.size() < min) break;
                    result.add(new Group(level, best, center(level, border, best)));
                    rest.removeAll(best);
                }
            }
        }
        return result;
    }

    /** Größte Clique unter den übrigen Spielern – Greedy ab jedem Startspieler. */
    static List<ServerPlayer> largestClique(List<ServerPlayer> players, double maxDistance) {
        List<ServerPlayer> best = List.of();
        List<ServerPlayer> order = new ArrayList<>(players);
        // The count is negated to sort in descending order, and it is recomputed on every
        // comparison.
        order.sort(Comparator.comparingInt(a -> -(int) players.stream()
            .filter(b -> b != a && a.distanceTo(b) <= maxDistance).count()));
        for (ServerPlayer start : order) {
            List<ServerPlayer> group = new ArrayList<>();
            group.add(start);
            for (ServerPlayer candidate : order) {
                if (candidate != start && group.stream().allMatch(m -> m.distanceTo(candidate) <= maxDistance)) {
                    group.add(candidate);
                }
            }
            if (group.size() > best.size()) best = group;
        }
        return best;
    }

    /** Mittelpunkt der Gruppe – ein begehbarer Ort auf dem eigenen Gelände. */
    static BlockPos center(ServerLevel level, DimBorder border, List<ServerPlayer> players) {
        double x = 0, y = 0, z = 0;
        for (ServerPlayer p : players) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        x /= players.size();
        y /= players.size();
        z /= players.size();
        BlockPos mid = BlockPos.containing(x, y, z);
        if (border.contains(mid.getX(), mid.getZ())) {
            BlockPos ground = EventUtil.ground(level, mid.getX(), mid.getZ(), mid.getY());
            if (ground != null) return ground;
        }
        // Copies into effectively final locals because the lambda below cannot capture x and z,
        // which are reassigned.
        double fx = x, fz = z;
        ServerPlayer nearest = players.stream().min(Comparator.comparingDouble(p ->
            Mth.square(p.getX() - fx) + Mth.square(p.getZ() - fz))).orElseThrow();
        return nearest.blockPosition();
    }

    /** Gruppe um einen Spieler: er und alle in Reichweite, keine Mindestzahl. */
    public static Group groupAround(ServerPlayer player) {
        // Unlike findGroups, this ignores border components, dead players, StartChoice and any
        // minimum size.
        double max = GrenzlandConfig.get().eventMaxDistance;
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer p : player.level().players()) {
            if (!p.isSpectator() && p.distanceTo(player) <= max) players.add(p);
        }
        // The player is always included, even as a spectator, and the group's center is the
        // player's own block position rather than an average.
        if (!players.contains(player)) players.add(player);
        return new Group(player.level(), players, player.blockPosition());
    }

    /** Goldene Titel-Einblendung für alle Beteiligten, dazu eine Chat-Meldung an alle. */
    static void announce(Group g, String title, String subtitle, Component chat) {
        for (ServerPlayer p : g.players()) {
            // Title timings are in ticks: 10 to fade in, 60 to stay, 20 to fade out.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
            p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)
                .withStyle(ChatFormatting.YELLOW)));
            // The sound plays at each member's position, while the chat line below goes to every
            // player on the server.
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 0.8f);
        }
        g.level().getServer().getPlayerList().broadcastSystemMessage(
            Component.literal("✦ Ereignis: ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD).append(chat), false);
    }

    /** "Erde für alle!" – jeder Online-Spieler bekommt einen Klumpen Erde. */
    static boolean dirtForAll(MinecraftServer server, Group g) {
        // Every online player in every dimension gets the dirt, not only the group members. The
        // event always reports success.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.getInventory().placeItemBackInInventory(new ItemStack(Items.DIRT));
        }
        announce(g, "Erde für alle!", "Jeder auf dem Server bekommt 1 Erde",
            Component.literal("Erde für alle! Dank " + g.names()
                + " bekommt jeder, der gerade online ist, 1 Erde. Glückwunsch …?")
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** Spieler in der Welt der Gruppe, auf die die Effekte wirken (Reichweite um den Mittelpunkt). */
    static List<ServerPlayer> near(Group g) {
        // Can include players in the group's level who are not members, measured from the block
        // center of g.center() to each player's position. Spectators are left out.
        double max = GrenzlandConfig.get().eventMaxDistance;
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer p : g.level().players()) {
            if (!p.isSpectator() && p.position().distanceTo(Vec3.atCenterOf(g.center())) <= max) {
                result.add(p);
            }
        }
        return result;
    }

    /** Klickbarer Button in einer Ereignis-Meldung. */
    static MutableComponent button(String text, String command, String hover) {
        return Component.literal(text).withStyle(style -> style.withColor(ChatFormatting.GREEN)
            .withBold(true)
            .withClickEvent(new ClickEvent.RunCommand(command))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    /** Glücksrad: Gruppe + umstehende Spieler dürfen sofort wieder drehen. */
    static boolean wheelReset(MinecraftServer server, Group g) {
        // Stores 0 as the last wheel time for every nearby player. It returns true even when
        // nobody is in range.
        GrenzlandState state = GrenzlandState.get(server);
        List<ServerPlayer> players = near(g);
        for (ServerPlayer p : players) {
            state.setWheelLast(p.getUUID(), 0);
            p.sendSystemMessage(Component.literal("☸ Dein Glücksrad-Timer wurde zurückgesetzt – du darfst sofort wieder drehen! ")
                .withStyle(ChatFormatting.GOLD)
                .append(button("[Jetzt drehen]", "/gluecksrad", "Öffnet das Glücksrad")));
        }
        announce(g, "Glücksrad-Glück!", "Ihr dürft sofort wieder drehen",
            Component.literal("Bei " + g.names() + " wurde der Glücksrad-Timer zurückgesetzt ("
                + players.size() + " Spieler).").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** Glücksstunde: zeitlich begrenzter Shop-Rabatt für Gruppe + umstehende Spieler. */
    static boolean luckyHour(MinecraftServer server, Group g) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        GrenzlandState state = GrenzlandState.get(server);
        // Wall-clock deadline in milliseconds. For example, 30 minutes gives now + 1,800,000. A
        // setting of 0 or less still grants one minute.
        long until = System.currentTimeMillis() + Math.max(1, cfg.eventLuckyMinutes) * 60_000L;
        List<ServerPlayer> players = near(g);
        for (ServerPlayer p : players) {
            // The stored discount percent is kept between 1 and 90.
            state.addShopDiscount(p.getUUID(), Math.clamp(cfg.eventLuckyPercent, 1, 90), until);
            p.sendSystemMessage(Component.literal("🍀 Glücksstunde: " + cfg.eventLuckyPercent
                + " % Rabatt im /shop für " + cfg.eventLuckyMinutes + " Minuten! ")
                .withStyle(ChatFormatting.GREEN)
                .append(button("[/shop]", "/shop", "Öffnet den Shop")));
        }
        announce(g, "Glücksstunde!", cfg.eventLuckyPercent + " % Rabatt im /shop",
            Component.literal("Glücksstunde bei " + g.names() + ": " + cfg.eventLuckyPercent
                + " % Rabatt im /shop für " + players.size() + " Spieler.").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    /** Grenzstein einer bestimmten Ausbaustufe. */
    static ItemStack stone(int tier, int count) {
        // Builds a stack of the expander item for the given tier, with count items.
        return new ItemStack(ModItems.expander(tier), count);
    }
}
