/*
 * Creates each player's starting area in Grenzland and keeps their home position and respawn tied
 * to Grenzland land. On join, onJoin either places a newcomer in community mode, directly or
 * through StartChoice, or sets an overworld home inside or next to the existing border. findStart
 * and candidates sample points on rings around the world spawn with ringPoint, reject spots near
 * existing land or in water biomes, and score terrain. The static RESPAWNED map connects
 * afterRespawn to the later checkRespawn call. The island helpers group homes by the border's
 * component ids to report partners, sizes and merges.
 */
package de.selleria.grenzland.border;

import de.selleria.borderlandse.NetherGate;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

/**
 * Startgebiete. Jede/r Spieler/in bekommt ein eigenes Startgebiet, das
 * mindestens {@link #GAP} Blöcke Abstand zu bestehendem Grenzland hält.
 */
public final class StartAreas {

    public static final String OVERWORLD = "minecraft:overworld";
    public static final int GAP = 6;

    private StartAreas() {
    }

    /** Community-Modus: Startgebiete im Abstand zum Weltspawn (startDistanceMax > 0). */
    public static boolean communityMode() {
        // Community mode is on only when the configured maximum start distance is above zero; zero
        // or a negative value turns it off.
        return GrenzlandConfig.get().startDistanceMax > 0;
    }

    public static void onJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        GrenzlandState state = GrenzlandState.get(server);
        UUID uuid = player.getUUID();
        state.updateName(uuid, player.getName().getString());
        // A player who already has an overworld home, or is a spectator, is left alone, so every
        // step below runs only for players without an overworld home.
        if (state.getHome(uuid, OVERWORLD) != null || player.isSpectator()) {
            return;
        }
        // The reset flag is read and cleared at once, so a restart request is used up by this
        // single join.
        boolean reset = state.isStartReset(uuid);
        state.setStartReset(uuid, false);

        // Neuling = noch keine Spielzeit, wartet auf die Startwahl oder startet neu
        boolean isNew = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) == 0
                || StartChoice.isWaiting(player) || reset;
        // Only players with no home in any dimension get a new start area; a newcomer who already
        // has a home elsewhere falls through to the normal home assignment below.
        if (communityMode() && isNew && !state.hasAnyHome(uuid)) {
            // On a restart the player is first sent back to the world spawn and their respawn
            // point is cleared, before the choice or the placement moves them again.
            if (reset) toWorldSpawn(player);
            GrenzlandConfig cfg = GrenzlandConfig.get();
            if (StartChoice.enabled()) {
                StartChoice.begin(player); // Standort-Auswahl (optional)
            } else {
                placeNewPlayer(player, state, cfg.startDistanceMin, cfg.startDistanceMax);
            }
            return;
        }
        // Reaching this point while still waiting means community mode or the newcomer case no
        // longer applies, so the waiting tag and invulnerability are removed here.
        if (StartChoice.isWaiting(player)) {
            // Startwahl ist gerade aus -> Warten beenden
            player.removeTag("grenzland_startwahl");
            player.setInvulnerable(false);
        }
        // Ohne Oberwelt-Grenzland keine Heimat setzen
        DimBorder border = state.getBorder(OVERWORLD);
        if (border == null) return;
        // The reference point is the player's own position in the overworld; in any other
        // dimension the world spawn is used instead.
        BlockPos ref = player.level().dimension() == Level.OVERWORLD
                ? player.blockPosition() : server.getRespawnData().pos();
        BlockPos home = ref;
        // If the reference lies outside the border, the nearest Grenzland block is used for X and
        // Z, while Y stays that of the reference point.
        if (!border.contains(ref.getX(), ref.getZ())) {
            // außerhalb: nächster Grenzland-Block wird Heimat
            long nearest = border.nearest(ref.getX(), ref.getZ());
            home = new BlockPos(DimBorder.keyX(nearest), ref.getY(), DimBorder.keyZ(nearest));
        }
        state.setHome(uuid, player.getName().getString(), OVERWORLD, home);
    }

    /**
     * Startgebiet neu wählen: markiert den Neustart und durchläuft
     * {@link #onJoin(ServerPlayer)} erneut.
     */
    public static void restart(ServerPlayer player) {
        // onJoin reads this flag only when the player has no overworld home; otherwise it returns
        // before the flag is consumed.
        GrenzlandState.get(player.level().getServer())
                .setStartReset(player.getUUID(), true);
        // offener Auswahl-Dialog schließt sich
        player.closeContainer();
        onJoin(player);
    }

    /** Setzt den Spieler auf den Weltspawn zurück und löscht seinen Respawnpunkt. */
    private static void toWorldSpawn(ServerPlayer player) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        BlockPos spawn = server.getRespawnData().pos();
        // Passing null clears the personal respawn point, so later respawns use the world spawn
        // until placeNewPlayer sets a new one.
        player.setRespawnPosition(null, false); // Rücksprungpunkt vergessen
        player.teleportTo(server.overworld(), spawn.getX() + 0.5, spawn.getY(),
                spawn.getZ() + 0.5, java.util.Set.of(), player.getYRot(), 0F, true);
    }

    /** Erstsetzung: Startgebiet in einem freien Ring um den Weltspawn. */
    static void placeNewPlayer(ServerPlayer player, GrenzlandState state,
                               int minDistance, int maxDistance) {
        ServerLevel level = player.level().getServer().overworld();
        // The search takes the current overworld border, which may be null, and the world spawn as
        // the centre of the rings.
        BlockPos start = findStart(level, state.getBorder(OVERWORLD), level.getServer().getRespawnData().pos(),
                player.getRandom(), minDistance, maxDistance);
        placeNewPlayer(player, state, start);
    }

    /** Physische Erstsetzung an der gewählten (oder ausgewürfelten) Stelle. */
    public static void placeNewPlayer(ServerPlayer player, GrenzlandState state, BlockPos start) {
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.overworld();
        BlockPos spawn = server.getRespawnData().pos();
        // The start area is registered under the player's UUID string before the home is saved and
        // the player is teleported.
        BorderManager.addStartArea(level, start.getX(), start.getZ(), start.getY(),
                player.getUUID().toString());

        String name = player.getName().getString();
        state.setHome(player.getUUID(), name, OVERWORLD, start);

        // Blickrichtung zum Weltspawn, Respawn auf der eigenen Insel
        float yaw = (float) Math.toDegrees(Math.atan2(-(spawn.getX() - start.getX()),
                spawn.getZ() - start.getZ()));
        player.teleportTo(level, start.getX() + 0.5, start.getY(), start.getZ() + 0.5,
                Set.of(), yaw, 0F, true);
        // The respawn point is the start block with the same yaw, so deaths return the player to
        // their own area.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(Level.OVERWORLD, start, yaw, 0F), true), false);

        // Horizontal distance only, rounded: a start 300 east and 400 south of the spawn reports
        // 500 blocks.
        int distance = (int) Math.round(Math.sqrt(
                Mth.square(start.getX() - spawn.getX()) + Mth.square(start.getZ() - spawn.getZ())));
        player.sendSystemMessage(Component.translatable("grenzland.msg.welcome", distance)
                .withStyle(ChatFormatting.GOLD));
        Grenzland.LOGGER.info("Neuer Spieler {}: Startgebiet bei {} {} ({} Blöcke vom Weltspawn)",
                name, start.getX(), start.getZ(), distance);
    }

    /** Bis zu 48 Versuche mit höchstens {@link #TERRAIN_CHECKS} Geländeprüfungen
     *  (jenseits der Community-Distanz nur {@link #FAR_TERRAIN_CHECKS}). */
    private static final int ATTEMPTS = 48;
    public static final int TERRAIN_CHECKS = 12;
    public static final int FAR_TERRAIN_CHECKS = 4;
    /** Höchstpunktzahl von {@link #score}. */
    public static final int MAX_SCORE = 11;

    static BlockPos findStart(ServerLevel level, DimBorder border, BlockPos spawn,
                              RandomSource random, int minDistance, int maxDistance) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // Negative config or argument values are clamped: the radius and the minimum go to at
        // least zero, and max is raised to min when it is smaller, giving a ring of width zero.
        int r = Math.max(0, cfg.startRadius);
        int min = Math.max(0, minDistance);
        int max = Math.max(min, maxDistance);
        // Searches whose ring starts beyond the community maximum, as with far starts, are allowed
        // only four terrain checks instead of twelve.
        int maxChecks = min > cfg.startDistanceMax ? FAR_TERRAIN_CHECKS : TERRAIN_CHECKS;
        int bestX = 0, bestZ = 0, bestScore = -1, checks = 0;
        // Rejected points do not count as checks, so the loop ends after 48 attempts or once
        // maxChecks points have been scored, whichever comes first.
        for (int i = 0; i < ATTEMPTS && checks < maxChecks; i++) {
            // Each block of 12 attempts moves the ring outward by its width plus both radii plus
            // GAP. With min 200, max 400, r 16 and GAP 6, attempts 12–23 sample 438–638 blocks
            // out, and attempts 36–47 reach 914–1114.
            int shift = (i / 12) * (max - min + 2 * r + GAP); // alle 12 Versuche weiter nach außen
            int[] at = ringPoint(spawn.getX(), spawn.getZ(),
                    min + shift, max + shift, random.nextDouble() * Math.PI * 2, random.nextDouble());
            // The square tested around the point reaches r + GAP blocks, so a new area of radius r
            // keeps at least GAP blocks from existing land.
            if (border != null && nearExisting(border, at[0], at[1], r + GAP)) continue;
            if (isWaterBiome(level, at[0], at[1])) continue;
            checks++;
            int score = score(level, at[0], at[1], r);
            if (score > bestScore) {
                bestScore = score;
                bestX = at[0];
                bestZ = at[1];
            }
            // A perfect score cannot be beaten, so the search stops early.
            if (score == MAX_SCORE) break;
        }
        // bestScore stays -1 only when every attempt was rejected; the fallback then takes a point
        // on the innermost ring without checking for land or water.
        if (bestScore < 0) { // nichts gefunden: beliebiger Ringpunkt
            int[] at = ringPoint(spawn.getX(), spawn.getZ(), min, max,
                    random.nextDouble() * Math.PI * 2, random.nextDouble());
            bestX = at[0];
            bestZ = at[1];
        }
        return standAt(level, bestX, bestZ);
    }

    /** Sicherer Stand über der Oberfläche (ohne Laub). */
    public static BlockPos standAt(ServerLevel level, int x, int z) {
        // The surface height without leaves is the starting guess, and BorderEnforcer.findSafeY
        // gives the final height, which is floored to a block.
        int y = Mth.floor(BorderEnforcer.findSafeY(level, x, z, surface(level, x, z)));
        return new BlockPos(x, y, z);
    }

    /** Ozean, Tiefsee oder Fluss. */
    public static boolean isWaterBiome(ServerLevel level, int x, int z) {
        // The biome is sampled at sea level in the given column, so the result does not depend on
        // terrain height.
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                level.getBiome(new BlockPos(x, level.getSeaLevel(), z));
        return biome.is(net.minecraft.tags.BiomeTags.IS_OCEAN)
                || biome.is(net.minecraft.tags.BiomeTags.IS_DEEP_OCEAN)
                || biome.is(net.minecraft.tags.BiomeTags.IS_RIVER);
    }

    /** Bis zu {@code count} mögliche Startstellen, immer mindestens eine. */
    public static java.util.List<int[]> candidates(ServerLevel level, DimBorder border,
                                                   BlockPos spawn, RandomSource random,
                                                   int minDistance, int maxDistance, int count) {
        int r = Math.max(0, GrenzlandConfig.get().startRadius);
        int min = Math.max(0, minDistance);
        int max = Math.max(min, maxDistance);
        java.util.List<int[]> result = new java.util.ArrayList<>();
        // Like findStart but without terrain scoring. It makes up to 96 attempts, and the ring
        // moves outward every 24 attempts, so four ring bands are tried before giving up.
        for (int i = 0; i < 96 && result.size() < count; i++) {
            int shift = (i / 24) * (max - min + 2 * r + GAP); // alle 24 Versuche weiter nach außen
            int[] at = ringPoint(spawn.getX(), spawn.getZ(),
                    min + shift, max + shift, random.nextDouble() * Math.PI * 2, random.nextDouble());
            if (border != null && nearExisting(border, at[0], at[1], r + GAP)) continue;
            if (isWaterBiome(level, at[0], at[1])) continue;
            result.add(at);
        }
        // Even when all attempts are rejected, the list holds one unchecked point on the innermost
        // ring, so callers never get an empty list.
        if (result.isEmpty()) { // nichts gefunden: beliebiger Ringpunkt
            result.add(ringPoint(spawn.getX(), spawn.getZ(), min, max,
                    random.nextDouble() * Math.PI * 2, random.nextDouble()));
        }
        return result;
    }

    /** Punkt in Richtung {@code angle}, Abstand anteilig {@code t} zwischen min und max. */
    public static int[] ringPoint(int cx, int cz, int min, int max, double angle, double t) {
        // t is expected in [0, 1) and angle in radians, with 0 pointing to +X. For example, centre
        // (0,0), min 100, max 300, angle 0 and t 0.5 give a distance of 200 and the point (200,
        // 0).
        double dist = min + t * (max - min);
        return new int[]{cx + (int) Math.round(Math.cos(angle) * dist),
                cz + (int) Math.round(Math.sin(angle) * dist)};
    }

    /**
     * Scans the full square of side 2·distance+1, for example 45×45 = 2025 lookups for distance
     * 22, and returns on the first Grenzland block found.
     */
    public static boolean nearExisting(DimBorder border, int x, int z, int distance) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                if (border.contains(x + dx, z + dz)) return true;
            }
        }
        return false;
    }

    private static int surface(ServerLevel level, int x, int z) {
        // The heightmap gives the first Y above the highest motion-blocking block that is not
        // leaves, so surface - 1 is the top ground block and surface is where the feet go.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Bewertet eine Startstelle: je 2 Punkte für Boden ohne Flüssigkeit an der
     * Mitte und den vier Ecken, 1 Punkt für freien Stand (höchstens {@link #MAX_SCORE}).
     */
    public static int score(ServerLevel level, int x, int z, int r) {
        int score = 0;
        // The centre and the four corners at ±r are sampled. With r = 0 all five samples fall on
        // the same column, so the ground part is either 0 or 10.
        for (int[] o : new int[][]{{0, 0}, {r, r}, {r, -r}, {-r, r}, {-r, -r}}) {
            int px = x + o[0];
            int pz = z + o[1];
            // keine Flüssigkeit unter der Oberfläche: +2
            BlockPos ground = new BlockPos(px, surface(level, px, pz) - 1, pz);
            // Only liquid in the top ground block loses the points; any solid or non-liquid block
            // earns 2, giving at most 10 for ground.
            if (level.getBlockState(ground).getFluidState().isEmpty()) score += 2;
        }
        BlockPos feet = new BlockPos(x, surface(level, x, z), z);
        // The extra point needs both the feet block and the head block to be free of collision,
        // which gives the maximum of 11.
        if (!level.getBlockState(feet).blocksMotion()
                && !level.getBlockState(feet.above()).blocksMotion()) {
            score++;
        }
        return score;
    }

    /**
     * Stellt sicher, dass der Spieler in dieser Dimension Grenzland und eine
     * Heimat hat; legt bei Bedarf ein Startgebiet an seiner Position an.
     */
    public static DimBorder ensure(ServerLevel level, ServerPlayer player) {
        GrenzlandState state = GrenzlandState.get(level.getServer());
        String dim = BorderManager.dimKey(level);
        DimBorder border = state.getBorder(dim);
        if (border != null && state.getHome(player.getUUID(), dim) != null) {
            return border; // hat schon
        }
        // Nether: Chunk-Start statt Startgebiet
        if (GrenzlandConfig.get().netherChunkStart && NetherGate.isNether(level)) {
            return NetherGate.chunkStart(level, player);
        }
        BlockPos pos = player.blockPosition();
        boolean inside = border != null && border.contains(pos.getX(), pos.getZ());
        // A new start area is created when the dimension has no border yet, or when the player is
        // outside it in community mode. Outside an existing border in normal mode, nothing is
        // added and no home is set.
        if (border == null || (!inside && communityMode())) {
            border = BorderManager.addStartArea(level, pos.getX(), pos.getZ(),
                    player.getY(), player.getUUID().toString());
            inside = true;
        }
        if (inside) {
            // The home is the player's exact position, saved only when it lies inside Grenzland.
            state.setHome(player.getUUID(), player.getName().getString(), dim, pos);
        }
        return border;
    }

    /** Frisch respawnte Spieler; true = ohne eigenen Respawnpunkt (Weltspawn). */
    private static final Map<UUID, Boolean> RESPAWNED = new HashMap<>();

    /** Merkt den Respawn zur Prüfung in {@link #checkRespawn}. */
    public static void afterRespawn(ServerPlayer player) {
        // A null respawn config means the player respawned at the world spawn, which is stored as
        // true.
        RESPAWNED.put(player.getUUID(), player.getRespawnConfig() == null);
    }

    public static void clear() {
        RESPAWNED.clear();
    }

    /**
     * Bringt frisch respawnte Spieler, die am Weltspawn oder außerhalb des
     * Grenzlands landen, zu ihrer Heimat dieser Dimension, sonst zur
     * Oberwelt-Heimat.
     */
    static boolean checkRespawn(ServerPlayer player) {
        // remove makes each recorded respawn handled once; players who did not just respawn, or
        // are exempt, are skipped.
        Boolean atWorldSpawn = RESPAWNED.remove(player.getUUID());
        if (atWorldSpawn == null || BorderEnforcer.isExempt(player)) return false;
        ServerLevel level = player.level();
        DimBorder border = BorderManager.get(level);
        boolean outside = border != null
                && !border.contains(Mth.floor(player.getX()), Mth.floor(player.getZ()));
        // Respawns at a personal respawn point inside Grenzland are left unchanged.
        if (!atWorldSpawn && !outside) return false;
        GrenzlandState state = GrenzlandState.get(level.getServer());
        // 1) die eigene Heimat dieser Dimension, wenn sie im Grenzland liegt
        BlockPos home = state.getHome(player.getUUID(), BorderManager.dimKey(level));
        ServerLevel target = level;
        // The home in this dimension is used only if it exists and lies inside this dimension's
        // border; otherwise the overworld home is tried, and that also has to lie inside the
        // overworld border.
        if (home == null || border == null || !border.contains(home.getX(), home.getZ())) {
            // 2) sonst die Oberwelt-Heimat, wenn sie im Oberwelt-Grenzland liegt
            var overworld = level.getServer().overworld();
            var overworldBorder = BorderManager.get(overworld);
            BlockPos overworldHome = state.getHome(player.getUUID(), OVERWORLD);
            if (overworldBorder != null && overworldHome != null
                    && overworldBorder.contains(overworldHome.getX(), overworldHome.getZ())) {
                target = overworld;
                home = overworldHome;
            } else {
                return false; // kein passendes Heim
            }
        }
        // The saved home Y is the starting guess for findSafeY, and the player keeps their current
        // rotation.
        double y = BorderEnforcer.findSafeY(target, home.getX(), home.getZ(),
                home.getY());
        boolean moved = player.teleportTo(target, home.getX() + 0.5, y, home.getZ() + 0.5,
                java.util.Set.of(), player.getYRot(), player.getXRot(), true);
        // nur nach einem Weltspawn-Respawn wird der Respawnpunkt auf die Heimat gesetzt
        if (moved && atWorldSpawn) {
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    LevelData.RespawnData.of(target.dimension(),
                            BlockPos.containing(home.getX(), y, home.getZ()),
                            player.getYRot(), 0F), true), false);
        }
        return moved;
    }

    /** Größe des eigenen Grenzlands. */
    public static int areaSize(ServerPlayer player) {
        // Always measures the overworld island, whatever dimension the player is in.
        return areaSize(player.level().getServer(), player.getUUID());
    }

    /** Größe der Grenzland-Insel mit der Oberwelt-Heimat; 0 ohne Grenzland oder Heimat. */
    public static int areaSize(net.minecraft.server.MinecraftServer server, java.util.UUID player) {
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder(OVERWORLD);
        BlockPos home = state.getHome(player, OVERWORLD);
        return border == null || home == null
                ? 0 : border.componentSize(home.getX(), home.getZ());
    }

    /** Namen der anderen Spieler, deren Heimat auf derselben Insel liegt. */
    public static java.util.List<String> partners(net.minecraft.server.MinecraftServer server,
                                                  java.util.UUID player) {
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder(OVERWORLD);
        BlockPos home = state.getHome(player, OVERWORLD);
        java.util.List<String> names = new java.util.ArrayList<>();
        if (border == null || home == null) return names;
        int id = border.componentId(home.getX(), home.getZ());
        // A negative id means the home lies outside any island, so there are no partners.
        if (id < 0) return names;
        state.homesIn(OVERWORLD).forEach((uuid, pos) -> {
            // Home keys are UUID strings, so the player's UUID is compared through toString to
            // leave out the player themselves.
            if (!uuid.equals(player.toString())
                    && border.componentId(pos.getX(), pos.getZ()) == id) {
                names.add(state.playerName(uuid));
            }
        });
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Quest "gemeinsam" für Spieler, die ihre Insel mit anderen teilen. */
    public static void tickTogether(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Runs for every online player on each call; a grant is requested whenever at least
            // one partner shares the island.
            if (!partners(server, player.getUUID()).isEmpty()) {
                de.selleria.grenzland.quest.QuestRewards.grant(player, "gemeinsam");
            }
        }
    }

    /** Ordnet nicht zugewiesene Blöcke dem nächsten Startpunkt zu. */
    public static void assignOwners(net.minecraft.server.MinecraftServer server) {
        GrenzlandState state = GrenzlandState.get(server);
        state.borders().forEach((dim, border) -> {
            Map<String, Long> homes = new HashMap<>();
            // Each home is packed into a single block key, so assignUnowned gets the starting
            // points of a dimension by UUID string.
            state.homesIn(dim).forEach((uuid, pos)
                -> homes.put(uuid, DimBorder.key(pos.getX(), pos.getZ())));
            int assigned = border.assignUnowned(homes);
            if (assigned > 0) {
                // Saved state is marked as changed only when some blocks were actually assigned.
                state.setDirty();
                Grenzland.LOGGER.info("Grenzland: {} Blöcke in {} ihrem Freischalter zugeordnet "
                        + "(nächster Startpunkt)", assigned, dim);
            }
        });
    }

    /** Insel-Nummer je Heimat (Spieler-UUID). */
    public static Map<String, Integer> homeComponents(GrenzlandState state, String dim,
                                                      DimBorder border) {
        Map<String, Integer> result = new HashMap<>();
        state.homesIn(dim).forEach((uuid, pos) -> {
            int id = border.componentId(pos.getX(), pos.getZ());
            // Homes outside any island, with a negative id, are left out of the map.
            if (id >= 0) result.put(uuid, id);
        });
        return result;
    }

    /** Meldet, wenn eine Änderung Inseln verschiedener Spieler verbunden hat. */
    public static void announceMerge(ServerLevel level, DimBorder border,
                                     Map<String, Integer> before, long changed, double y) {
        // before is expected to come from homeComponents taken before the change; with fewer than
        // two homes on islands, no merge of different players is possible.
        if (before.size() < 2) return; // vorher weniger als zwei Heimaten
        GrenzlandState state = GrenzlandState.get(level.getServer());
        // The island after the change is the one containing the changed block; if that block is
        // not part of an island, nothing is reported.
        int merged = border.componentId(DimBorder.keyX(changed), DimBorder.keyZ(changed));
        if (merged < 0) return;
        List<String> names = new ArrayList<>();
        Set<Integer> groupsBefore = new HashSet<>();
        homeComponents(state, BorderManager.dimKey(level), border)
                .forEach((uuid, id) -> {
                    if (id == merged) {
                        names.add(state.playerName(uuid));
                        // A player with no earlier entry gets a separate negative placeholder, -1
                        // minus their position in the list, so they count as their own group. If A
                        // was on island 3 and B on island 5, and both are now on the merged
                        // island, the set is {3, 5} and the merge is announced.
                        groupsBefore.add(before.getOrDefault(uuid, -1 - names.size()));
                    }
                });
        // When every home on the merged island already shared one island before, nothing is
        // announced.
        if (groupsBefore.size() < 2) return; // alle waren schon beisammen
        names.sort(String.CASE_INSENSITIVE_ORDER);
        int size = border.componentSize(DimBorder.keyX(changed), DimBorder.keyZ(changed));
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("grenzland.msg.merged",
                        String.join(", ", names), size)
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        // The sound plays at the centre of the changed block at the given height, and the null
        // player means everyone nearby hears it.
        level.playSound(null, DimBorder.keyX(changed) + 0.5, y, DimBorder.keyZ(changed) + 0.5,
                net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
