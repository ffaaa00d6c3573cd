/*
 * Manages streamers, each of which owns a start area in the overworld and a team color. add checks
 * the name and color, resolves the account through resolve, places the area with layout (dist2
 * orders the candidates) and registers it in SeState and the border. If the account is already
 * known, add calls link right away; otherwise onJoin links the streamer by name on the first
 * login. link and onJoin both set the "streamerhome:<uuid>" book flag, so bringHome moves a
 * streamer to the area only once, and colors come from TeamColors.
 */
package de.selleria.borderlandse;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.StartAreas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

/**
 * Verwaltung der Streamer. Ein Streamer bekommt beim Anlegen eine eigene
 * Startflaeche.
 */
public final class Streamers {

    private Streamers() {
    }

    /** Mindestabstand einer neuen Streamer-Flaeche zu einer bestehenden. */
    static final int CLEARANCE = 64;

    /**
     * Findet einen Platz fuer die naechste Streamer-Flaeche: die erste auf Ringen um den
     * Spawn, weitere im Abstand {@code spacing} um die bestehenden, naechste zum Spawn zuerst.
     * {@code null} heisst: kein freier Platz gefunden.
     */
    static int[] layout(List<int[]> existing, int spawnX, int spawnZ, int spacing, int first,
                        BiPredicate<Integer, Integer> ok) {
        // First area: up to 4 rings of 24 points, every 15 degrees starting at 45. Ring distance
        // is first + ring*spacing/4 in integer math, so first=300 and spacing=400 give rings at
        // 300, 400, 500 and 600 blocks, and the first point passing ok wins.
        if (existing.isEmpty()) {
            for (int ring = 0; ring < 4; ring++) {
                int dist = first + ring * spacing / 4;
                for (int a = 0; a < 24; a++) {
                    double ang = Math.toRadians(a * 15 + 45);
                    int x = spawnX + (int) Math.round(Math.cos(ang) * dist);
                    int z = spawnZ + (int) Math.round(Math.sin(ang) * dist);
                    if (ok.test(x, z)) {
                        return new int[]{x, z};
                    }
                }
            }
            return null;
        }
        // Later areas: for each widening factor, points on a circle of radius spacing*factor
        // around every existing area are collected; spacing 400 gives radii 400, 460, 520, 640 and
        // 800.
        for (double factor : new double[]{1.0, 1.15, 1.3, 1.6, 2.0}) {
            int radius = (int) Math.round(spacing * factor);
            List<int[]> candidates = new ArrayList<>();
            for (int[] e : existing) {
                for (int a = 0; a < 24; a++) {
                    double ang = Math.toRadians(a * 15);
                    int x = e[0] + (int) Math.round(Math.cos(ang) * radius);
                    int z = e[1] + (int) Math.round(Math.sin(ang) * radius);
                    boolean farEnough = true;
                    for (int[] o : existing) {
                        double dx = o[0] - x;
                        double dz = o[1] - z;
                        // A candidate is dropped if any existing area lies closer than 95% of
                        // spacing (380 for 400). The 5% slack keeps points on the radius-spacing
                        // circle from being rejected after rounding.
                        if (Math.sqrt(dx * dx + dz * dz) < spacing * 0.95) {
                            farEnough = false;
                            break;
                        }
                    }
                    if (farEnough) {
                        candidates.add(new int[]{x, z});
                    }
                }
            }
            // Within one factor, sorting by squared distance to spawn makes the acceptable point
            // nearest the spawn win. A larger factor is tried only when no candidate of the
            // smaller one passes ok.
            candidates.sort((p, q) -> Double.compare(dist2(p, spawnX, spawnZ), dist2(q, spawnX, spawnZ)));
            for (int[] c : candidates) {
                if (ok.test(c[0], c[1])) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Squared distance without a square root; it is only used for ordering, where it gives the
     * same order as the real distance.
     */
    private static double dist2(int[] p, int x, int z) {
        double dx = p[0] - x;
        double dz = p[1] - z;
        return dx * dx + dz * dz;
    }

    /**
     * Legt einen Streamer an. {@code colorWish} darf null sein (dann: naechste freie
     * Palettenfarbe). Liefert eine Fehlermeldung oder null bei Erfolg.
     */
    public static Component add(MinecraftServer server, String name, String colorWish) {
        // Returns null on success or a message for the caller. All checks run before anything is
        // written, so a rejected call changes no state.
        SeState se = SeState.get(server);
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            return Component.literal("„" + name + "“ ist kein gültiger Minecraft-Name "
                    + "(nur Buchstaben, Zahlen und _, höchstens 16 Zeichen).");
        }
        if (se.streamer(name) != null) {
            return Component.literal(name + " ist schon Streamer. "
                    + "Farbe ändern: /streamer farbe " + name + " <farbe>");
        }
        // Empty when the server authenticates and the name is in neither the online list nor the
        // name cache; the streamer is then stored without UUID and linked later in onJoin.
        Optional<NameAndId> account = resolve(server, name);
        // Matching by the resolved UUID also catches an account already registered under a
        // different name.
        if (account.isPresent() && se.streamerByUuid(account.get().id().toString()) != null) {
            return Component.literal(account.get().name() + " ist schon Streamer.");
        }
        Set<String> used = new HashSet<>();
        se.streamers().forEach(s -> used.add(s.color()));
        // Without a wish, the first palette color not held by another streamer is taken; a wish is
        // only parsed, so it may equal a color already in use.
        String color = colorWish == null ? TeamColors.nextFree(used) : TeamColors.parse(colorWish);
        if (color == null) {
            return Component.literal("Unbekannte Farbe „" + colorWish + "“. Möglich: "
                    + paletteText() + " oder #RRGGBB.");
        }
        ServerLevel level = server.overworld();
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder("minecraft:overworld");
        BlockPos spawn = server.getRespawnData().pos();
        List<int[]> existing = new ArrayList<>();
        se.streamers().forEach(s -> existing.add(new int[]{s.x(), s.z()}));
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // Spacing is floored at 200 and the first distance at 0. A spot is accepted only outside
        // water biomes and, when an overworld border exists, not within CLEARANCE blocks of an
        // existing area.
        int[] center = layout(existing, spawn.getX(), spawn.getZ(),
                Math.max(200, cfg.streamerSpacing), Math.max(0, cfg.firstStreamerDistance),
                (x, z) -> !StartAreas.isWaterBiome(level, x, z)
                        && (border == null || !StartAreas.nearExisting(border, x, z, CLEARANCE)));
        if (center == null) {
            return Component.literal("Kein freier Platz für eine Streamer-Fläche gefunden.");
        }
        // Loads the chunk that holds the center (block coordinate >> 4, e.g. 100 -> 6, -1 -> -1)
        // before standAt reads the terrain there.
        level.getChunk(center[0] >> 4, center[1] >> 4);
        BlockPos pos = StartAreas.standAt(level, center[0], center[1]);
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        String shown = online != null ? online.getName().getString() : name;
        SeState.Streamer streamer = new SeState.Streamer(SeState.idOf(name), shown, color,
                account.map(k -> k.id().toString()), pos.getX(), pos.getY(), pos.getZ(),
                System.currentTimeMillis());
        // The record is stored before the start area is added under streamer.ownerKey(), so link
        // can later move the area's columns over to the UUID.
        se.putStreamer(streamer);
        BorderManager.addStartArea(level, pos.getX(), pos.getZ(), pos.getY(),
                streamer.ownerKey());
        state.setDirty();
        Grenzland.LOGGER.info("Streamer {} angelegt: Startfläche bei {} {} (Farbe {})",
                shown, pos.getX(), pos.getZ(), color);
        // Only when the account is already known; otherwise team, home and admin right wait for
        // the first join.
        if (account.isPresent()) {
            link(server, streamer, account.get());
        }
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("✦ Neuer Streamer: ").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(shown).withStyle(s -> s
                                .withColor(TeamColors.text(color)).withBold(true)))
                        .append(Component.literal(" (" + TeamColors.label(color)
                                + ") – Startfläche bei " + pos.getX() + " " + pos.getZ()
                                + ". Neue Spieler können ihn beim ersten Betreten wählen.")
                                .withStyle(ChatFormatting.GOLD)),
                false);
        return null;
    }

    public static String paletteText() {
        List<String> names = new ArrayList<>();
        TeamColors.PALETTE.forEach(n -> names.add(n.key()));
        return String.join(", ", names);
    }

    /** Bekannter Spielername -> Konto (online, im Cracked-Modus aus der Liste, sonst ueber den Cache). */
    static Optional<NameAndId> resolve(MinecraftServer server, String name) {
        // An online player gives the exact profile. In offline mode stored player names are
        // searched case-insensitively, with the offline account derived from the name as fallback,
        // so the result is never empty there. With authentication the name cache answers and may
        // return empty.
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            return Optional.of(new NameAndId(online.getGameProfile()));
        }
        if (!server.usesAuthentication()) {
            for (Map.Entry<String, String> entry : GrenzlandState.get(server).playerNames().entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) {
                    return Optional.of(new NameAndId(UUID.fromString(entry.getKey()), entry.getValue()));
                }
            }
            return Optional.of(NameAndId.createOffline(name));
        }
        return server.services().nameToIdCache().get(name);
    }

    /**
     * Verknuepft ein vorab eingetragenes Streamer-Konto mit seiner UUID: Flaeche und
     * Besitz werden auf die UUID umgezogen, Team und Zuhause gesetzt, das Admin-Recht vergeben.
     */
    static void link(MinecraftServer server, SeState.Streamer streamer, NameAndId account) {
        SeState se = SeState.get(server);
        String uuid = account.id().toString();
        GrenzlandState state = GrenzlandState.get(server);
        DimBorder border = state.getBorder("minecraft:overworld");
        // Only for an unlinked streamer: the UUID is stored and every overworld column owned by
        // "streamer:<id>" is reassigned to it. An already linked streamer keeps its ownership and
        // only gets team, home and rights set again below.
        if (streamer.uuid().isEmpty()) {
            streamer = streamer.withUuid(uuid);
            se.putStreamer(streamer);
            if (border != null) {
                for (long key : border.columnsOf("streamer:" + streamer.id())) {
                    border.setOwner(key, uuid);
                }
                state.setDirty();
            }
        }
        se.setTeam(account.id(), streamer.id());
        BlockPos home = new BlockPos(streamer.x(), streamer.y(), streamer.z());
        state.setHome(account.id(), account.name(), "minecraft:overworld", home);
        Rights.grantAdmin(server, account);
        ServerPlayer player = server.getPlayerList().getPlayer(account.id());
        // For an offline account the teleport and book wait for onJoin. Setting the book flag here
        // makes onJoin skip a second teleport home.
        if (player != null) {
            se.setBookGiven("streamerhome:" + account.id());
            bringHome(player, streamer);
            Books.giveStreamerBook(player, false);
        }
    }

    /**
     * Beim Betreten: ein noch nicht verknuepfter Streamer wird ueber seinen Namen
     * verknuepft, ein verknuepfter wird einmalig auf seine Flaeche gebracht.
     */
    public static void onJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        SeState se = SeState.get(server);
        // A player counts as a streamer only by UUID. A name match is used just to link a streamer
        // that has no UUID yet; a name held by an already linked streamer is ignored.
        SeState.Streamer s = se.streamerByUuid(player.getUUID().toString());
        if (s == null) {
            SeState.Streamer byName = se.streamer(player.getName().getString());
            if (byName != null && byName.uuid().isEmpty()) {
                se.setBookGiven("streamerhome:" + player.getUUID());
                link(server, byName, new NameAndId(player.getGameProfile()));
                player.sendSystemMessage(Component.literal("Willkommen, Streamer! Das ist "
                        + "deine Startfläche. Mit /befehl siehst du alle Befehle, dein "
                        + "Streamer-Buch hast du bekommen. Mit /live an steht dein Name "
                        + "auf der Live-Karte.").withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // The book flag makes the teleport home happen once per UUID.
        if (!se.bookGiven("streamerhome:" + player.getUUID())) {
            se.setBookGiven("streamerhome:" + player.getUUID());
            bringHome(player, s);
            player.sendSystemMessage(Component.literal("Willkommen, Streamer! Das ist deine "
                    + "Startfläche in " + TeamColors.label(s.color()) + ". Alle Befehle: "
                    + "/befehl – mit /live an steht dein Name auf der Live-Karte.")
                    .withStyle(ChatFormatting.GOLD));
        }
        // Geaenderten Spielernamen uebernehmen.
        if (!s.name().equals(player.getName().getString())) {
            // The record is rebuilt with the same id, color, UUID, position and time; only the
            // shown name changes.
            se.putStreamer(new SeState.Streamer(s.id(), player.getName().getString(),
                    s.color(), s.uuid(), s.x(), s.y(), s.z(), s.added()));
        }
    }

    /** Streamer zurueck auf seine eigene Flaeche. */
    static void bringHome(ServerPlayer player, SeState.Streamer streamer) {
        ServerLevel level = player.level().getServer().overworld();
        player.removeTag("grenzland_startwahl");
        player.setInvulnerable(false);
        player.closeContainer();
        BlockPos pos = new BlockPos(streamer.x(), streamer.y(), streamer.z());
        // The +0.5 puts the player in the middle of the block; yaw is kept and pitch is reset to
        // 0.
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(),
                player.getYRot(), 0.0F, true);
        // The respawn point is set to the same block with the forced flag true, so after death the
        // streamer returns to the area.
        player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(Level.OVERWORLD, pos, player.getYRot(), 0.0F), true), false);
        level.playSound(null, pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS,
                0.8F, 1.0F);
    }

    public static boolean remove(MinecraftServer server, String name) {
        return SeState.get(server).removeStreamer(SeState.idOf(name));
    }

    public static Component setColor(MinecraftServer server, String name, String colorText) {
        SeState se = SeState.get(server);
        SeState.Streamer s = se.streamer(name);
        if (s == null) {
            return Component.literal(name + " ist kein Streamer.");
        }
        // Accepts the same palette names and hex forms as add; a null return means success.
        String color = TeamColors.parse(colorText);
        if (color == null) {
            return Component.literal("Unbekannte Farbe. Möglich: " + paletteText()
                    + " oder #RRGGBB.");
        }
        se.putStreamer(s.withColor(color));
        return null;
    }

    public static boolean isStreamer(MinecraftServer server, UUID player) {
        return SeState.get(server).streamerByUuid(player.toString()) != null;
    }

    /** Streamername in seiner Teamfarbe. */
    public static MutableComponent colored(SeState.Streamer s) {
        return Component.literal(s.name()).withStyle(st -> st.withColor(TeamColors.text(s.color())));
    }

    /** Gesamtflaeche eines Streamer-Teams (Spalten aller Besitzer des Teams). */
    public static int areaOf(MinecraftServer server, String streamerId) {
        DimBorder border = GrenzlandState.get(server).getBorder("minecraft:overworld");
        if (border == null) {
            return 0;
        }
        SeState se = SeState.get(server);
        // One-element array so the lambda can add to it. Every owner whose team is streamerId adds
        // its column count, so members' columns count toward the streamer's total.
        int[] total = {0};
        border.ownerColumns().forEach((owner, cols) -> {
            if (streamerId.equals(se.teamOfOwner(owner))) {
                total[0] += cols.length;
            }
        });
        return total[0];
    }
}
