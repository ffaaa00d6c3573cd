/*
 * Server-side border effects, driven by tick() on every server tick. Each tick it first advances
 * queued column animations and delayed fireworks, then, on configured intervals, sends each
 * non-spectator player in a bordered dimension red particles along the outer edge of the area near
 * them, and green markers for the next expansion while an expander is held. playUnlock fills the
 * static ANIMS and ROCKETS lists, which tickAnimations drains and clear() empties. Both lists are
 * shared by all levels and keep level references until their entries finish or are cleared.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.ExpanderItem;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Alle Effekte: Feuerwerk bei großen Erweiterungen, kleine Animationen bei jedem Feld, die Wand am Rand. */
public final class BorderVisuals {
    /**
     * Glass marker used when wallStyle is not "staub"; drawWall sends one per floor level of each
     * edge.
     */
    private static final BlockParticleOption WALL_GLASS = new BlockParticleOption(
            ParticleTypes.BLOCK_MARKER, Blocks.STAINED_GLASS.red().defaultBlockState());
    /**
     * Dust size grows with distance: under 8 blocks near, under 18 mid, beyond that far, so
     * distant edges stay visible with fewer particles.
     */
    private static final DustParticleOptions WALL_NEAR = new DustParticleOptions(0xFF2020, 1.7f);
    private static final DustParticleOptions WALL_MID = new DustParticleOptions(0xFF2020, 2.4f);
    private static final DustParticleOptions WALL_FAR = new DustParticleOptions(0xFF2020, 3.2f);
    private static final double ALWAYS_VISIBLE = 6.0; // bis zu dieser Distanz ohne Sichtlinien-Pruefung
    /**
     * Caps the distance-widened vertical scan in drawWall; at distance 60, scanDown would be 5 +
     * 30 = 35 and is clamped to 24.
     */
    private static final int MAX_FLOOR_SCAN = 24;

    /**
     * Green dust for the expansion preview corners and centre.
     */
    private static final DustParticleOptions PREVIEW = new DustParticleOptions(0x7CFF7C, 1.2f);

    /**
     * One queued per-column effect; special picks tickSpecial over tickNormal, and sound and
     * finale are only read by tickSpecial.
     */
    private static final class Anim {
        final ServerLevel level;
        final double x;
        final double y;
        final double z;
        final boolean special;
        final boolean sound;
        final boolean finale;
        int age;

        Anim(ServerLevel level, double x, double y, double z, boolean special, int delay, boolean sound, boolean finale) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.special = special;
            // Starts one below -delay because tickAnimations increments before checking; delay 0
            // reaches age 0 on the first tick, delay 3 on the fourth.
            this.age = -delay - 1;
            this.sound = sound;
            this.finale = finale;
        }
    }

    /** Ein Feuerwerk mit Startverzögerung in Ticks. */
    private static final class Rocket {
        final ServerLevel level;
        final double x;
        final double y;
        final double z;
        final ItemStack stack;
        /**
         * Counted down once per tick in tickRockets; the rocket spawns on the tick when it is
         * already 0.
         */
        int delay;

        Rocket(ServerLevel level, double x, double y, double z, ItemStack stack, int delay) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.stack = stack;
            this.delay = delay;
        }
    }

    /**
     * Pending animations and rockets; entries survive across ticks until finished or until
     * clear().
     */
    private static final List<Anim> ANIMS = new ArrayList<>();
    private static final List<Rocket> ROCKETS = new ArrayList<>();
    /**
     * Base volume for unlock sounds; tickSpecial scales it further.
     */
    private static final float UNLOCK_VOLUME = 0.35f;
    /** Obergrenze gestaffelter Feuerwerke pro Erweiterung. */
    private static final int MAX_ROCKETS = 80;
    /** Farbpalette fuer Feuerwerks-Ladungen (RGB). */
    private static final int[] FIREWORK_COLORS = {
            0xFF3B3B, 0xFFD21F, 0x3DE0FF, 0x7CFF4F, 0xFF5FD2, 0xA66BFF, 0xFF9F1A, 0xFFFFFF,
    };
    /**
     * Vertical search window relative to the player's feet; floorNear uses it as is, drawWall
     * widens it with distance.
     */
    private static final int FLOOR_SCAN_UP = 3;
    private static final int FLOOR_SCAN_DOWN = 5;

    private BorderVisuals() {}

    /**
     * Drops all pending animations and rockets without playing them.
     */
    public static void clear() {
        ANIMS.clear();
        ROCKETS.clear();
    }

    /**
     * Wände + Erweiterungs-Vorschau. Die Wand wird nur für Spieler gesendet, deren Client sie
     * nicht selbst zeichnet.
     */
    public static void tick(MinecraftServer server, int tick) {
        // Runs every tick before the interval checks, so animation and rocket delays count real
        // ticks.
        tickAnimations();
        GrenzlandConfig cfg = GrenzlandConfig.get();
        // Any style except "staub" (ignoring case), including null, gives glass.
        boolean glass = !"staub".equalsIgnoreCase(cfg.wallStyle);
        // Intervals are clamped to at least 2, so a configured 1 still runs every second tick; the
        // preview always follows wallInterval, even in glass mode.
        boolean wallTick = tick % Math.max(2, glass ? cfg.wallGlassInterval : cfg.wallInterval) == 0;
        boolean previewTick = tick % Math.max(2, cfg.wallInterval) == 0;
        if (!wallTick && !previewTick) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            DimBorder border = BorderManager.get(player.level());
            if (border == null || player.isSpectator()) {
                continue;
            }
            // The wall is skipped for players whose client draws it, but the preview is still sent
            // to them.
            if (wallTick && !BorderSync.clientDraws(player)) {
                drawWall(player, border, glass);
            }
            if (previewTick) {
                drawPreview(player, border);
            }
        }
    }

    /** Die rote Wand rund um den Spieler — Distanz-Dichte, Block-treue Hoehe, ohne Decke. */
    private static void drawWall(ServerPlayer player, DimBorder border, boolean glass) {
        // Scans a square of 2*range+1 columns around the player's block; the distance check below
        // trims its corners to a circle.
        ServerLevel level = player.level();
        int range = GrenzlandConfig.get().wallRange;
        int px = Mth.floor(player.getX());
        int py = Mth.floor(player.getY());
        int pz = Mth.floor(player.getZ());
        double rangeSq = (double) range * range;
        Vec3 eye = player.getEyePosition();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = px - range; x <= px + range; x++) {
            for (int z = pz - range; z <= pz + range; z++) {
                // Only columns inside the border with a loaded chunk can carry a wall.
                if (!border.contains(x, z) || !level.hasChunkAt(x, z)) {
                    continue;
                }
                // Each side whose neighbour lies outside the border becomes one wall segment.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (border.contains(x + d.getStepX(), z + d.getStepZ())) {
                        continue; // keine Nachbar-Mauer im freien Land
                    }
                    double ex0;
                    double ez0;
                    double ex1;
                    double ez1;
                    // Segment endpoints lie on that side of the column; default is EAST. Example:
                    // column (4, 7) with its south neighbour outside gives the edge (4, 8) to (5,
                    // 8).
                    switch (d) {
                        case NORTH -> {
                            ex0 = x; ez0 = z; ex1 = x + 1; ez1 = z;
                        }
                        case SOUTH -> {
                            ex0 = x; ez0 = z + 1; ex1 = x + 1; ez1 = z + 1;
                        }
                        case WEST -> {
                            ex0 = x; ez0 = z; ex1 = x; ez1 = z + 1;
                        }
                        default -> {
                            ex0 = x + 1; ez0 = z; ex1 = x + 1; ez1 = z + 1;
                        }
                    }
                    // Distance runs from the player's exact position to the segment midpoint.
                    double mx = (ex0 + ex1) / 2 - player.getX();
                    double mz = (ez0 + ez1) / 2 - player.getZ();
                    double distSq = mx * mx + mz * mz;
                    if (distSq > rangeSq) {
                        continue;
                    }
                    double dist = Math.sqrt(distSq);
                    // Example: at distance 10 the edge uses WALL_MID and, for dust, a step of 0.5.
                    DustParticleOptions dust = dist < 8 ? WALL_NEAR : dist < 18 ? WALL_MID : WALL_FAR;
                    // The scan window grows with distance; at distance 12, scanUp is 3 + 4 = 7 and
                    // scanDown is 5 + 6 = 11.
                    int scanUp = Math.min(MAX_FLOOR_SCAN, FLOOR_SCAN_UP + (int) (dist / 3));
                    int scanDown = Math.min(MAX_FLOOR_SCAN, FLOOR_SCAN_DOWN + (int) (dist / 2));
                    // The sight target is moved 0.1 toward the column's inside, so the ray ends
                    // inside the bordered column rather than in the outside block.
                    double cx = (ex0 + ex1) / 2 - d.getStepX() * 0.1;
                    double cz = (ez0 + ez1) / 2 - d.getStepZ() * 0.1;
                    // Every floor level in the window gets a wall, so stacked floors such as caves
                    // and overhangs each show one.
                    for (int y = py + scanUp; y >= py - scanDown; y--) {
                        if (!isFloor(level, pos.set(x, y, z))) {
                            continue;
                        }
                        // Entfernte Kante ohne Sichtlinie wird ausgelassen.
                        if (dist > ALWAYS_VISIBLE && !canSee(level, player, eye, cx, y + 0.3, cz)) {
                            continue;
                        }
                        if (glass) {
                            // One glass marker at the middle of the edge, half a block above the
                            // floor.
                            send(player, level, WALL_GLASS, (ex0 + ex1) / 2, y + 0.5, (ez0 + ez1) / 2);
                        } else {
                            // Dust points are spaced along the edge from step/2: step 0.2 gives 5
                            // points (t = 0.1 to 0.9), 0.5 gives 2 (0.25, 0.75), and 1.0 gives 1
                            // (0.5).
                            double step = dist < 8 ? 0.2 : dist < 18 ? 0.5 : 1.0;
                            for (double t = step / 2; t < 1.0; t += step) {
                                double wx = ex0 + (ex1 - ex0) * t;
                                double wz = ez0 + (ez1 - ez0) * t;
                                send(player, level, dust, wx, y + 0.1, wz);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Blockerfreie Sichtlinie vom Auge zum Punkt? (sonst ist die Wand hinter einem Hindernis) */
    private static boolean canSee(ServerLevel level, ServerPlayer player, Vec3 eye, double x, double y, double z) {
        // Uses visual block shapes and ignores fluids; any block hit counts as hidden.
        BlockHitResult hit = level.clip(new ClipContext(eye, new Vec3(x, y, z),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }

    /** Wandflaeche: nicht-fester Block, der auf Festem steht, oder Luft ueber einer Fluessigkeit. */
    private static boolean isFloor(ServerLevel level, BlockPos.MutableBlockPos pos) {
        // The checked block itself must not block motion.
        BlockState at = level.getBlockState(pos);
        if (at.blocksMotion()) {
            return false;
        }
        // Steps down to read the block below, then back up so the caller's reused position is
        // unchanged.
        pos.move(Direction.DOWN);
        BlockState below = level.getBlockState(pos);
        pos.move(Direction.UP);
        if (below.blocksMotion()) {
            return true;
        }
        // Air over water or lava counts as floor so walls show on fluid surfaces; a non-solid
        // block such as a plant over fluid does not.
        return at.isAir() && !below.getFluidState().isEmpty(); // Luft ueber Fluessigkeit zaehlt
    }

    /** Oberster begehbarer Block nahe py (Vorschau folgt dem Terrain). */
    private static double floorNear(ServerLevel level, int x, int z, int py) {
        // Returns the highest floor from py+3 down to py-5, or py itself when none is found.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = py + FLOOR_SCAN_UP; y >= py - FLOOR_SCAN_DOWN; y--) {
            if (isFloor(level, pos.set(x, y, z))) {
                return y;
            }
        }
        return py;
    }

    /** Expander in der Hand? Zeige grüne Ecken der nächsten Erweiterung. */
    private static void drawPreview(ServerPlayer player, DimBorder border) {
        // Hands are checked main hand first; the first expander found sets size and length.
        int size = 0;
        int length = 0;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof ExpanderItem expander) {
                size = expander.size();
                length = expander.length();
                break;
            }
        }
        // A size of 0 means no expander is held, so nothing is drawn.
        if (size == 0) { return; }
        // Each target column gets four dust corners inset 0.15 and one raised centre point.
        LongList targets = BorderManager.targets(border, player, size, length);
        int py = Mth.floor(player.getY());
        for (long k : targets) {
            int x = DimBorder.keyX(k);
            int z = DimBorder.keyZ(k);
            // Markers follow the terrain near the player's height, not the column's top surface.
            double y = floorNear(player.level(), x, z, py) + 0.1;
            send(player, player.level(), PREVIEW, x + 0.15, y, z + 0.15);
            send(player, player.level(), PREVIEW, x + 0.85, y, z + 0.15);
            send(player, player.level(), PREVIEW, x + 0.15, y, z + 0.85);
            send(player, player.level(), PREVIEW, x + 0.85, y, z + 0.85);
            send(player, player.level(), PREVIEW, x + 0.5, y + 0.3, z + 0.5);
        }
    }

    private static void send(ServerPlayer player, ServerLevel level, ParticleOptions particle,
                             double x, double y, double z) {
        // One particle with no spread or speed, sent only to this player.
        level.sendParticles(player, particle, true, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /** Ab der Feuerwerks-Schwelle Feuerwerk, sonst gestaffelte Animationen je Feld. */
    public static void playUnlock(ServerLevel level, LongList added, LongList enclosed, double y) {
        GrenzlandConfig cfg = GrenzlandConfig.get();
        int total = added.size() + enclosed.size();
        // Nothing to show; this also guarantees that one list is non-empty for getLong(0) below.
        if (total == 0) {
            return;
        }
        // A threshold of 0 or less disables fireworks. With threshold 50, 30 added plus 25
        // enclosed columns give 55, so fireworks replace the animations and the resonate sound.
        if (cfg.fireworkThreshold > 0 && total >= cfg.fireworkThreshold) {
            LongList all = new LongArrayList(added);
            all.addAll(enclosed);
            playFireworks(level, all, cfg.fireworkPercent);
            return; // Feuerwerk ersetzt die Einzel-Animationen
        }
        int i = 0;
        for (long k : added) {
            // Added columns start 3 ticks apart (the fifth at tick 12), all at floor(y) regardless
            // of terrain.
            ANIMS.add(new Anim(level, DimBorder.keyX(k) + 0.5, Math.floor(y), DimBorder.keyZ(k) + 0.5, false, i * 3, false, false));
            i++;
        }
        i = 0;
        for (long k : enclosed) {
            // Enclosed columns start at tick 10, 5 ticks apart; indices 0, 8, 16 and so on play a
            // sound, and only the last one plays the finale.
            ANIMS.add(new Anim(level, DimBorder.keyX(k) + 0.5, Math.floor(y), DimBorder.keyZ(k) + 0.5, true, 10 + i * 5, i % 8 == 0, i == enclosed.size() - 1));
            i++;
        }
        // Sound position is the first added column, or the first enclosed one when none were
        // added.
        long first = added.isEmpty() ? enclosed.getLong(0) : added.getLong(0);
        level.playSound(null, DimBorder.keyX(first) + 0.5, y, DimBorder.keyZ(first) + 0.5, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, UNLOCK_VOLUME, 1.2f);
    }

    /** Shuffle, waehle einen Bruchteil, feuere gestaffelt. */
    private static void playFireworks(ServerLevel level, LongList columns, double percent) {
        RandomSource random = level.getRandom();
        // Rounded percentage of columns, clamped to 1..MAX_ROCKETS. 200 columns at 15% gives 30;
        // 1000 gives 150, capped to 80; 3 at 10% gives 0, raised to 1. A negative percent counts
        // as 0.
        int count = Math.max(1, Math.min(MAX_ROCKETS, (int) Math.round(columns.size() * Math.max(0, percent) / 100.0)));
        long[] pool = columns.toLongArray();
        // Teil-Fisher-Yates: die ersten `count` Positionen = zufällige, verteilte Startpunkte.
        for (int n = 0; n < count && n < pool.length; n++) {
            // Picks from the unpicked tail [n, length) and swaps the pick to n, so no column is
            // chosen twice.
            int j = n + random.nextInt(pool.length - n);
            long k = pool[j];
            pool[j] = pool[n];
            pool[n] = k;
            int x = DimBorder.keyX(k);
            int z = DimBorder.keyZ(k);
            // An unloaded column still uses up a pick but adds no rocket, so fewer than count may
            // launch.
            if (!level.hasChunkAt(x, z)) {
                continue;
            }
            // The motion-blocking heightmap gives the first y above the top solid block; the
            // rocket starts half a block above it.
            double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Random start delay of 0 to 69 ticks spreads the launches.
            ROCKETS.add(new Rocket(level, x + 0.5, ground + 0.5, z + 0.5, rocket(random), random.nextInt(70)));
        }
    }

    /** Zufällige, sehenswerte Feuerwerks-Ladung: 1–2 Explosionen, große Bälle/Sterne/Burst, satte Farben. */
    static ItemStack rocket(RandomSource random) {
        // LARGE_BALL appears twice, so it is picked with probability 2/5.
        FireworkExplosion.Shape[] shapes = {
                FireworkExplosion.Shape.LARGE_BALL,
                FireworkExplosion.Shape.LARGE_BALL,
                FireworkExplosion.Shape.SMALL_BALL,
                FireworkExplosion.Shape.STAR,
                FireworkExplosion.Shape.BURST,
        };
        List<FireworkExplosion> explosions = new ArrayList<>();
        // One or two explosions, each with two colours and a fade colour from the palette; the two
        // random booleans set trail and twinkle.
        int n = 1 + random.nextInt(2);
        for (int e = 0; e < n; e++) {
            int c1 = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
            int c2 = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
            int fade = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
            explosions.add(new FireworkExplosion(
                    shapes[random.nextInt(shapes.length)],
                    IntList.of(c1, c2),
                    IntList.of(fade),
                    random.nextBoolean(), random.nextBoolean()));
        }
        ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
        // Flight duration is 2 or 3.
        stack.set(DataComponents.FIREWORKS, new Fireworks(2 + random.nextInt(2), explosions));
        return stack;
    }

    private static void tickRockets() {
        Iterator<Rocket> it = ROCKETS.iterator();
        while (it.hasNext()) {
            Rocket r = it.next();
            // Post-decrement: delay 2 waits two ticks and spawns on the third.
            if (r.delay-- > 0) {
                continue;
            }
            // Removed before the chunk check, so a rocket over an unloaded chunk is dropped, not
            // retried.
            it.remove();
            if (r.level.hasChunkAt(Mth.floor(r.x), Mth.floor(r.z))) {
                r.level.addFreshEntity(new FireworkRocketEntity(r.level, r.x, r.y, r.z, r.stack));
            }
        }
    }

    /** Beacon am Startpunkt – Willkommen im Gebiet. */
    public static void playStartArea(ServerLevel level, DimBorder border, int cx, int cz, double y) {
        // Beacon sound plus 60 end-rod particles spread 1.5 horizontally around the start column.
        level.playSound(null, cx + 0.5, y, cz + 0.5, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.END_ROD, cx + 0.5, y + 1.0, cz + 0.5, 60, 1.5, 1.0, 1.5, 0.05);
    }

    public static void announceEnclosed(ServerLevel level, int count) {
        // Each player in this level gets the enclosed-count message.
        for (ServerPlayer player : level.players()) {
            player.sendSystemMessage(Component.translatable("grenzland.msg.enclosed", count).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void tickAnimations() {
        // Rockets advance first, then animations, in the same tick.
        tickRockets();
        Iterator<Anim> it = ANIMS.iterator();
        while (it.hasNext()) {
            Anim a = it.next();
            a.age++;
            if (a.age < 0) {
                continue;
            }
            // A finished animation is removed during iteration through the iterator.
            boolean done = a.special ? tickSpecial(a) : tickNormal(a);
            if (done) {
                it.remove();
            }
        }
    }

    /** Aufsteigender Funkenstrahl, ca. 1,8 s. */
    private static boolean tickNormal(Anim a) {
        // Age 0 adds a burst of 8 glow particles; every even age adds an end rod rising 0.12 per
        // tick, 19 in total, the last at y + 4.32 when age reaches 36.
        if (a.age == 0) {
            a.level.sendParticles(ParticleTypes.GLOW, a.x, a.y + 0.2, a.z, 8, 0.3, 0.05, 0.3, 0.005);
        }
        if (a.age % 2 == 0) {
            double h = a.y + a.age * 0.12;
            a.level.sendParticles(ParticleTypes.END_ROD, a.x, h, a.z, 1, 0.2, 0.02, 0.2, 0.0);
        }
        return a.age >= 36;
    }

    /** Große Enthüllung: aufsteigendes, drehendes Paar Totem-Funken, ca. 3 s. */
    private static boolean tickSpecial(Anim a) {
        if (a.age == 0) {
            if (a.sound) {
                a.level.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f * UNLOCK_VOLUME, 1.6f);
            }
            a.level.sendParticles(ParticleTypes.FIREWORK, a.x, a.y + 0.5, a.z, 12, 0.3, 0.3, 0.3, 0.06);
        }
        // Two particles on opposite sides, radius 0.45, turn 0.22 rad per tick (about 2.1 turns
        // over 60 ticks) while rising 0.06 per tick, up to y + 3.6.
        double angle = a.age * 0.22;
        double r = 0.45;
        double h = a.y + a.age * 0.06;
        if (a.age % 2 == 0) {
            a.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, a.x + Math.cos(angle) * r, h, a.z + Math.sin(angle) * r, 1, 0, 0, 0, 0);
            a.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, a.x - Math.cos(angle) * r, h, a.z - Math.sin(angle) * r, 1, 0, 0, 0, 0);
        }
        // Age 60 is the last tick: a firework burst at the top, plus the level-up sound for the
        // finale column.
        if (a.age == 60) {
            a.level.sendParticles(ParticleTypes.FIREWORK, a.x, h, a.z, 20, 0.2, 0.2, 0.2, 0.08);
            if (a.finale) {
                a.level.playSound(null, a.x, h, a.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, UNLOCK_VOLUME, 1.4f);
            }
        }
        return a.age >= 60;
    }
}
