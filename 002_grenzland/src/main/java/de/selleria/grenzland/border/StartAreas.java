package de.selleria.grenzland.border;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.quest.QuestRewards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

/// Startgebiet-Vergabe: sucht neuen Spielern ein Startgebiet abseits von Wasser
/// und bestehenden Grundstücken, verwaltet Heimatpunkte und Respawns und meldet
/// zusammengewachsene Grundstücke.
public final class StartAreas {

    public static final String OVERWORLD = "minecraft:overworld";

    private StartAreas() {}

    /// Community-Modus: aktiv, solange `startDistanceMax` größer 0 ist.
    public static boolean communityMode() {
        return GrenzlandConfig.get().startDistanceMax > 0;
    }

    /// Spieler tritt bei: neue Spieler bekommen im Community-Modus ein
    /// Startgebiet (per [StartChoice] oder direkt über [#placeNewPlayer]),
    /// alle anderen einen Heimatpunkt im Grundstück der Oberwelt.
    public static void onJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        GrenzlandState state = GrenzlandState.get(server);
        UUID uuid = player.getUUID();
        state.updateName(uuid, player.getName().getString());

        // Wer schon einen Heimatpunkt hat oder zuschaut, bleibt unberührt.
        if (state.getHome(uuid, OVERWORLD) != null || player.isSpectator()) return;

        // Wer noch keine Spielzeit hat oder noch auf die Startwahl wartet,
        // bekommt sein Startgebiet.
        boolean newPlayer = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) == 0
                || StartChoice.isWaiting(player);
        // A home in any other dimension already disqualifies the player from a start area.
        if (communityMode() && newPlayer && !state.hasAnyHome(uuid)) {
            GrenzlandConfig cfg = GrenzlandConfig.get();
            if (StartChoice.enabled()) StartChoice.begin(player);
            else placeNewPlayer(player, state, cfg.startDistanceMin, cfg.startDistanceMax);
        } else {
            // A pending start choice the player no longer qualifies for is dropped, together with
            // the invulnerability.
            if (StartChoice.isWaiting(player)) {
                player.removeTag("grenzland_startwahl");
                player.setInvulnerable(false);
            }
            // Heimatpunkt am eigenen Standort bzw. am Weltspawn, notfalls am
            // nächsten Block des Grundstücks.
            DimBorder border = state.getBorder(OVERWORLD);
            if (border == null) return;
            // From another dimension the world spawn serves as the reference instead of the
            // player's position.
            BlockPos ref = player.level().dimension() == Level.OVERWORLD
                    ? player.blockPosition()
                    : server.getRespawnData().pos();
            BlockPos home = ref;
            if (!border.contains(ref.getX(), ref.getZ())) {
                long key = border.nearest(ref.getX(), ref.getZ());
                // Only X and Z come from the plot. The Y of the reference stays, and a standable
                // height is worked out again on respawn.
                home = new BlockPos(DimBorder.keyX(key), ref.getY(), DimBorder.keyZ(key));
            }
            state.setHome(uuid, player.getName().getString(), OVERWORLD, home);
        }
    }

    /// Sucht ein Startgebiet zwischen `minimum` und `maximum` Blöcken
    /// vom Weltspawn und setzt den Spieler dorthin.
    static void placeNewPlayer(ServerPlayer player, GrenzlandState state, int minimum, int maximum) {
        ServerLevel overworld = player.level().getServer().overworld();
        placeNewPlayer(player, state, findStart(overworld, state.getBorder(OVERWORLD),
                overworld.getServer().getRespawnData().pos(), player.getRandom(), minimum, maximum));
    }

    /// Legt das Startgebiet an, setzt Heim- und Respawnpunkt und teleportiert
    /// den Spieler mit Blick zum Weltspawn.
    static void placeNewPlayer(ServerPlayer player, GrenzlandState state, BlockPos home) {
        MinecraftServer server = player.level().getServer();
        ServerLevel overworld = server.overworld();
        BlockPos spawn = server.getRespawnData().pos();
        // The area is created before the home is stored, so the home lies inside the plot.
        BorderManager.addStartArea(overworld, home.getX(), home.getZ(), home.getY(),
                player.getUUID().toString());
        String name = player.getName().getString();
        state.setHome(player.getUUID(), name, OVERWORLD, home);
        // The yaw faces the world spawn in Minecraft's convention. With spawn at 0,0 and home at
        // 0,100 this gives 180 (north). With home at 100,0 it gives 90 (west).
        float yaw = (float) Math.toDegrees(Math.atan2(-(spawn.getX() - home.getX()),
                spawn.getZ() - home.getZ()));
        player.teleportTo(overworld, home.getX() + 0.5, home.getY(), home.getZ() + 0.5, Set.of(), yaw, 0, true);
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(
                Level.OVERWORLD, home, yaw, 0), true), false);
        // This is the horizontal distance, rounded: 300 and 400 blocks apart give 500.
        int distance = (int) Math.round(Math.sqrt(Mth.square(home.getX() - spawn.getX())
                + Mth.square(home.getZ() - spawn.getZ())));
        player.sendSystemMessage(Component.translatable("grenzland.msg.welcome", distance)
                .withStyle(ChatFormatting.GOLD));
        Grenzland.LOGGER.info("Neuer Spieler {}: Startgebiet bei {} {} ({} Blöcke vom Weltspawn)",
                name, home.getX(), home.getZ(), distance);
    }

    /// Sucht auf Ringen um den Weltspawn den am besten bewerteten Landpunkt;
    /// ohne brauchbaren Kandidaten einen beliebigen Ringpunkt.
    static BlockPos findStart(ServerLevel overworld, DimBorder border, BlockPos spawn,
                              RandomSource random, int minimum, int maximum) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        int r = Math.max(0, cfg.startRadius);
        int min = Math.max(0, minimum);
        int max = Math.max(min, maximum);
        // Suchen jenseits der normalen Startdistanz prüfen weniger Gelände.
        int budget = min > cfg.startDistanceMax ? FAR_TERRAIN_CHECKS : TERRAIN_CHECKS;
        // A score is never below 0, so -1 marks "nothing evaluated", and the first evaluated
        // candidate always wins.
        int bestX = 0, bestZ = 0, bestScore = -1;
        int evaluated = 0;
        for (int i = 0; i < ATTEMPTS && evaluated < budget; i++) {
            // Alle 12 Versuche rückt der Ring nach außen.
            int extra = i / 12 * (max - min + 2 * r + GAP);
            int[] p = ringPoint(spawn.getX(), spawn.getZ(), min + extra, max + extra,
                    random.nextDouble() * Math.PI * 2, random.nextDouble());
            // Abstand zu bestehenden Grundstücken halten.
            if (border != null && nearExisting(border, p[0], p[1], r + GAP)) continue;
            // Gewässerbiome grob vorab ausschließen.
            if (isWaterBiome(overworld, p[0], p[1])) continue;
            evaluated++;
            int score = score(overworld, p[0], p[1], r);
            if (score > bestScore) {
                bestScore = score;
                bestX = p[0];
                bestZ = p[1];
            }
            // 11 is five samples at 2 points each plus 1 for standing room. Nothing better is
            // possible.
            if (score == MAX_SCORE) break; // Höchstwertung, Suche beenden
        }
        BlockPos found;
        // The fallback point skips both the plot distance and the water check.
        if (bestScore < 0) {
            // Kein brauchbarer Kandidat: beliebiger Ringpunkt.
            int[] p = ringPoint(spawn.getX(), spawn.getZ(), min, max,
                    random.nextDouble() * Math.PI * 2, random.nextDouble());
            found = standAt(overworld, p[0], p[1]);
        } else found = standAt(overworld, bestX, bestZ);
        return found;
    }

    /// Stehposition über der Oberfläche, ermittelt per [BorderEnforcer#findSafeY].
    static BlockPos standAt(ServerLevel level, int x, int z) {
        int y = Mth.floor(BorderEnforcer.findSafeY(level, x, z, surface(level, x, z)));
        return new BlockPos(x, y, z);
    }

    /// Liegt auf Meereshöhe ein Ozean-, Tiefsee- oder Flussbiom?
    static boolean isWaterBiome(ServerLevel level, int x, int z) {
        // Only one column at sea level is sampled, not the whole area.
        Holder<Biome> biome = level.getBiome(new BlockPos(x, level.getSeaLevel(), z));
        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER);
    }

    /// Oberflächenhöhe ohne Laub.
    private static int surface(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /// Bewertung 0..11: je 2 Punkte für flüssigkeitsfreien Boden in der Mitte
    /// und an den vier Ecken, 1 Punkt für freien Stand in der Mitte.
    static int score(ServerLevel level, int x, int z, int r) {
        int score = 0;
        // These are the centre and the four corners of the square with half-width r. With r 0 all
        // five samples hit the same column.
        for (int[] o : new int[][]{{0,0},{r,r},{r,-r},{-r,r},{-r,-r}}) {
            int px = x + o[0], pz = z + o[1];
            // This heightmap also stops at fluids, so a lake or sea surface shows up here as the
            // fluid block just below the returned height.
            if (level.getBlockState(new BlockPos(px, surface(level, px, pz) - 1, pz))
                    .getFluidState().isEmpty()) score += 2;
        }
        // Zwei freie Blöcke zum Stehen.
        BlockPos feet = new BlockPos(x, surface(level, x, z), z);
        // The heightmap ignores leaves, so foliage at foot or head height can still fail this
        // check.
        if (!level.getBlockState(feet).blocksMotion()
                && !level.getBlockState(feet.above()).blocksMotion()) score++;
        return score;
    }

    static final int GAP = 6;
    private static final int ATTEMPTS = 48;
    static final int TERRAIN_CHECKS = 12;
    static final int FAR_TERRAIN_CHECKS = 4;
    static final int MAX_SCORE = 11;

    /// Respawn-Merker je Spieler: `true`, wenn ohne eigenen Respawnpunkt respawnt.
    private static final Map<UUID, Boolean> RESPAWNED = new HashMap<>();

    /// Kandidaten für die Startwahl — dieselbe Ringlogik wie [#findStart],
    /// aber ohne Geländebewertung.
    static List<int[]> candidates(ServerLevel level, DimBorder border, BlockPos spawn,
                                  RandomSource random, int minimum, int maximum, int count) {
        int r = Math.max(0, GrenzlandConfig.get().startRadius);
        int min = Math.max(0, minimum);
        int max = Math.max(min, maximum);
        List<int[]> result = new ArrayList<>();
        // This makes 96 draws at most, with the ring moving outward every 24. With count 0 or less
        // the loop does nothing, and the fallback below still adds one point, so the list is never
        // empty.
        for (int i = 0; i < ATTEMPTS * 2 && result.size() < count; i++) {
            int extra = i / 24 * (max - min + 2 * r + GAP);
            int[] p = ringPoint(spawn.getX(), spawn.getZ(), min + extra, max + extra,
                    random.nextDouble() * Math.PI * 2, random.nextDouble());
            if (border != null && nearExisting(border, p[0], p[1], r + GAP)) continue;
            if (isWaterBiome(level, p[0], p[1])) continue;
            result.add(p);
        }
        if (result.isEmpty()) {
            result.add(ringPoint(spawn.getX(), spawn.getZ(), min, max,
                    random.nextDouble() * Math.PI * 2, random.nextDouble()));
        }
        return result;
    }

    /**
     * t from 0 to 1 maps linearly onto min..max. For centre 0,0, min 100, max 300, angle 0 and t
     * 0.5 the point is 200,0.
     */
    static int[] ringPoint(int cx, int cz, int min, int max, double angle, double t) {
        double dist = min + t * (max - min);
        return new int[]{cx + (int) Math.round(Math.cos(angle) * dist),
                cz + (int) Math.round(Math.sin(angle) * dist)};
    }

    /// Liegt ein Block eines Grundstücks innerhalb des Abstands (quadratischer Scan)?
    static boolean nearExisting(DimBorder border, int x, int z, int distance) {
        // The scan covers (2d+1)² columns, so the reach along diagonals is about 1.4 times d. With
        // r 16 and GAP 6, d is 22, which means 2025 lookups per candidate.
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                if (border.contains(x + dx, z + dz)) return true;
            }
        }
        return false;
    }

    /// Stellt sicher, dass die Dimension ein Grundstück hat, und setzt den
    /// Heimatpunkt des Spielers, wenn er darin steht.
    public static DimBorder ensure(ServerLevel level, ServerPlayer player) {
        GrenzlandState state = GrenzlandState.get(level.getServer());
        String dim = BorderManager.dimKey(level);
        DimBorder border = state.getBorder(dim);
        if (border == null || state.getHome(player.getUUID(), dim) == null) {
            BlockPos pos = player.blockPosition();
            // Ohne Grundstück oder im Community-Modus außerhalb: eigenes Startgebiet anlegen.
            boolean inside = border != null && border.contains(pos.getX(), pos.getZ());
            // Outside the plot and not in community mode, no area is created and no home is set.
            if (border == null || (!inside && communityMode())) {
                border = BorderManager.addStartArea(level, pos.getX(), pos.getZ(),
                        player.getY(), player.getUUID().toString());
                inside = true;
            }
            if (inside)
                state.setHome(player.getUUID(), player.getName().getString(), dim, pos);
        }
        return border;
    }

    /// Merker für [#checkRespawn]: `true`, wenn kein eigener Respawnpunkt gesetzt ist.
    public static void afterRespawn(ServerPlayer player) {
        // Without a personal respawn point the player landed at the world spawn.
        RESPAWNED.put(player.getUUID(), player.getRespawnConfig() == null);
    }

    /// Verwirft alle Respawn-Merker.
    public static void clear() {
        RESPAWNED.clear();
    }

    /// Bringt einen frisch respawnten Spieler zu seinem Heimatpunkt, wenn er am
    /// Weltspawn oder außerhalb des Grundstücks gelandet ist; fehlt ein passender
    /// Heimatpunkt in der Dimension, zu dem in der Oberwelt.
    ///
    /// @return ob [ServerPlayer#teleportTo] geklappt hat
    static boolean checkRespawn(ServerPlayer player) {
        // The marker is removed, so the check runs only once per respawn.
        Boolean atWorldSpawn = RESPAWNED.remove(player.getUUID());
        if (atWorldSpawn == null || BorderEnforcer.isExempt(player))
            return false;
        ServerLevel level = player.level();
        DimBorder border = BorderManager.get(level);
        boolean outside = border != null && !border.contains(
                Mth.floor(player.getX()), Mth.floor(player.getZ()));
        // Eigener Respawnpunkt im Grundstück bleibt.
        if (!atWorldSpawn && !outside) return false;
        GrenzlandState state = GrenzlandState.get(level.getServer());
        String dim = BorderManager.dimKey(level);
        BlockPos home = state.getHome(player.getUUID(), dim);
        ServerLevel target = level;
        // A home in this dimension that lies outside the plot, or a dimension without a plot,
        // falls back to the overworld home. Without a usable one the player stays.
        if (home == null || border == null
                || !border.contains(home.getX(), home.getZ())) {
            target = level.getServer().overworld();
            DimBorder overworld = BorderManager.get(target);
            home = state.getHome(player.getUUID(), OVERWORLD);
            if (overworld == null || home == null
                    || !overworld.contains(home.getX(), home.getZ()))
                return false;
        }
        // The stored Y is only a starting point. The actual height is worked out again each time.
        double y = BorderEnforcer.findSafeY(target, home.getX(), home.getZ(), home.getY());
        boolean moved = player.teleportTo(target, home.getX() + 0.5, y, home.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        // Heimatpunkt wird neuer Respawnpunkt, erst nach erfolgreichem Teleport.
        if (moved && atWorldSpawn) {
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(target.dimension(),
                            BlockPos.containing(home.getX(), y, home.getZ()),
                            player.getYRot(), 0), true), false);
        }
        return moved;
    }

    /// Größe des zusammenhängenden Grundstücks am Heimatpunkt in der Oberwelt
    /// (0 ohne Grundstück oder Heimatpunkt).
    public static int areaSize(ServerPlayer player) {
        return areaSize(player.level().getServer(), player.getUUID());
    }

    public static int areaSize(MinecraftServer server, UUID player) {
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder(OVERWORLD);
        BlockPos home = state.getHome(player, OVERWORLD);
        return border == null || home == null ? 0
                : border.componentSize(home.getX(), home.getZ());
    }

    /// Namen der anderen Spieler, deren Heimatpunkt im selben Grundstück liegt.
    public static List<String> partners(MinecraftServer server, UUID player) {
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder(OVERWORLD);
        BlockPos home = state.getHome(player, OVERWORLD);
        List<String> names = new ArrayList<>();
        if (border == null || home == null) return names;
        // A negative id means the home lies outside the plot.
        int id = border.componentId(home.getX(), home.getZ());
        if (id < 0) return names;
        state.homesIn(OVERWORLD).forEach((uuid, pos) -> {
            // The keys of homesIn are UUID strings, hence the string comparison.
            if (!uuid.equals(player.toString())
                    && border.componentId(pos.getX(), pos.getZ()) == id)
                names.add(state.playerName(uuid));
        });
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /// Vergibt die Belohnung „gemeinsam" an alle Spieler mit Grundstückspartnern.
    public static void tickTogether(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Granted on every call for as long as partners exist.
            if (!partners(server, player.getUUID()).isEmpty())
                QuestRewards.grant(player, "gemeinsam");
        }
    }

    /// Ordnet besitzerlose Blöcke jeder Dimension dem nächsten Heimatpunkt zu.
    public static void assignOwners(MinecraftServer server) {
        GrenzlandState state = GrenzlandState.get(server);
        state.borders().forEach((dim, border) -> {
            Map<String, Long> homes = new HashMap<>();
            state.homesIn(dim).forEach((player, pos) -> homes.put(player, DimBorder.key(pos.getX(), pos.getZ())));
            int assigned = border.assignUnowned(homes);
            if (assigned > 0) {
                state.setDirty();
                Grenzland.LOGGER.info(
                        "Grenzland: {} Blöcke in {} ihrem Freischalter zugeordnet (nächster Startpunkt)", assigned, dim);
            }
        });
    }

    /// Zusammenhangskarte einer Dimension: Spieler-UUID → Komponenten-ID.
    /// Heimatpunkte außerhalb des Grundstücks haben keinen Eintrag.
    public static Map<String, Integer> homeComponents(GrenzlandState state, String dim, DimBorder border) {
        Map<String, Integer> result = new HashMap<>();
        state.homesIn(dim).forEach((uuid, pos) -> {
            int id = border.componentId(pos.getX(), pos.getZ());
            if (id >= 0) result.put(uuid, id);
        });
        return result;
    }

    /// Meldet allen Spielern, wenn der geänderte Block Grundstücke mehrerer
    /// zuvor getrennter Spieler verbunden hat.
    public static void announceMerge(ServerLevel level, DimBorder border,
                                      Map<String, Integer> before, long changed, double y) {
        // Fewer than two homes inside the plot beforehand cannot mean a merge.
        if (before.size() < 2) return;
        GrenzlandState state = GrenzlandState.get(level.getServer());
        int merged = border.componentId(DimBorder.keyX(changed), DimBorder.keyZ(changed));
        // The changed block does not belong to any component, so there is nothing to report.
        if (merged < 0) return;
        List<String> names = new ArrayList<>();
        Set<Integer> groupsBefore = new HashSet<>();
        homeComponents(state, BorderManager.dimKey(level), border).forEach((uuid, id) -> {
            if (id == merged) {
                names.add(state.playerName(uuid));
                // Ohne früheren Eintrag zählt der Heimatpunkt als eigene Gruppe.
                groupsBefore.add(before.getOrDefault(uuid, -1 - names.size()));
            }
        });
        // A merge needs at least two distinct earlier groups. Homes that all shared one component
        // before, for example both in 3, produce no message.
        if (groupsBefore.size() < 2) return;
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int size = border.componentSize(DimBorder.keyX(changed), DimBorder.keyZ(changed));
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("grenzland.msg.merged", String.join(", ", names), size)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        level.playSound(null, DimBorder.keyX(changed) + 0.5, y, DimBorder.keyZ(changed) + 0.5,
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1, 1);
    }
}
