/*
 * Draws server-side particle and sound feedback for a land border: a per-player wall along the
 * border seams, a preview of the columns an expander would add, and unlock effects for newly added
 * or enclosed columns. tick() runs on every server tick. It first advances the queued unlock
 * animations and firework rockets, then on wall or preview ticks walks the online players and
 * emits particles. Wall geometry is cached per player in WALLS and rebuilt only when its inputs
 * change. playUnlock fills ANIMS or, for large unlocks, ROCKETS, and tickAnimations drains both.
 * All state is static, and clear() empties it.
 */
package de.selleria.grenzland.border;

import de.selleria.borderlandse.TeamColors;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.ExpanderItem;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/**
 * Particle feedback: a glass wall along the border edge (colored dust
 * fallback), the area-expander preview, rising glow columns for newly added
 * land, totem spirals for enclosed land and firework salvos for big expansions.
 */
public final class BorderVisuals {

	// Red is the default wall color; cells with an owner use the owner's team color.
	private static final BlockParticleOption WALL_GLASS = new BlockParticleOption(ParticleTypes.BLOCK_MARKER,
			Blocks.STAINED_GLASS.red().defaultBlockState());
	/**
	 * Default-color dust at three sizes. dust() picks one by distance bucket (under 8, under 18,
	 * beyond), so seams farther away use larger particles.
	 */
	private static final DustParticleOptions WALL_NEAR = new DustParticleOptions(0xFF2020, 1.7f);
	private static final DustParticleOptions WALL_MID = new DustParticleOptions(0xFF2020, 2.4f);
	private static final DustParticleOptions WALL_FAR = new DustParticleOptions(0xFF2020, 3.2f);
	/** Beyond this distance a wall point is only drawn if the player can see it. */
	private static final double ALWAYS_VISIBLE = 6.0;
	/** Upper bound for how far above/below the player's level the wall scan looks for the ground. */
	private static final int MAX_FLOOR_SCAN = 24;
	/**
	 * Dust used only by drawPreview for the expander's target markers.
	 */
	private static final DustParticleOptions PREVIEW = new DustParticleOptions(0x7CFF7C, 1.2f);

	/**
	 * One queued unlock animation for a single column. tickAnimations advances it, and tickNormal
	 * or tickSpecial reports when it is finished. special selects the totem spiral; sound and
	 * finale are read only by tickSpecial.
	 */
	private static final class Anim {
		final ServerLevel level;
		final double x, y, z;
		final boolean special;
		final boolean sound;
		final boolean finale;
		int age;

		Anim(ServerLevel level, double x, double y, double z, boolean special, int delay, boolean sound,
				boolean finale) {
			this.level = level;
			this.x = x;
			this.y = y;
			this.z = z;
			this.special = special;
			// Age starts one below -delay and is incremented before each check, so an animation
			// with delay 0 sees age 0 on its first tick and one with delay 6 on its seventh.
			this.age = -delay - 1;
			this.sound = sound;
			this.finale = finale;
		}
	}

	/** Firework rocket scheduled after a big expansion. */
	private static final class Rocket {
		final ServerLevel level;
		final double x, y, z;
		final ItemStack stack;
		/**
		 * Counted down by tickRockets; the rocket spawns on the tick that finds it already at zero
		 * or below.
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
	 * Filled by playUnlock and playFireworks and drained by tickAnimations, which removes finished
	 * entries through the iterator.
	 */
	private static final List<Anim> ANIMS = new ArrayList<>();
	private static final List<Rocket> ROCKETS = new ArrayList<>();
	/**
	 * Palette from which rocket() draws the primary and fade colors.
	 */
	private static final int[] FIREWORK_COLORS = {0xFF3B3B, 0xFFD21F, 0x3DE0FF, 0x7CFF4F, 0xFF5FD2, 0xA66BFF,
			0xFF9F1A, 0xFFFFFF};
	/** Cap on the rockets queued by one salvo. */
	private static final int MAX_ROCKETS = 80;

	private BorderVisuals() {
	}

	/** Drop all pending visuals and cached walls. */
	public static void clear() {
		ANIMS.clear();
		ROCKETS.clear();
		WALLS.clear();
	}

	/**
	 * A wall point is its particle plus its already-computed squared distance
	 * to the player, so the nearest-first sort reuses the geometry loop's math.
	 */
	private record WallPoint(ParticleOptions particle, double x, double y, double z, double distSq) {
	}

	/**
	 * The wall geometry last computed for one player. Invalidated by a border
	 * change, a level change, a style change, moving at least MOVE_RECALC
	 * blocks from where it was built, or after REFRESH_TICKS ticks. The cached
	 * particles are re-sent on every wall tick.
	 */
	private record WallCache(Object level, DimBorder border, int version, int x, int y, int z, int tick,
			boolean glass, List<WallPoint> points) {
	}

	/**
	 * Keyed by player UUID. drawWall rebuilds entries, and tick drops entries for players no
	 * longer online on wall ticks.
	 */
	private static final Map<UUID, WallCache> WALLS = new HashMap<>();

	/** Base number of blocks the floor scan climbs above the player. */
	private static final int FLOOR_SCAN_UP = 3;
	/** Base number of blocks the floor scan drops below the player. */
	private static final int FLOOR_SCAN_DOWN = 5;

	/**
	 * Animations and rockets advance on every call; walls and previews run only when the tick
	 * counter hits their interval.
	 */
	public static void tick(MinecraftServer server, int tick) {
		tickAnimations();
		GrenzlandConfig cfg = GrenzlandConfig.get();
		// Any style other than "staub", ignoring case, draws glass markers. The two styles have
		// separate intervals.
		boolean glass = !"staub".equalsIgnoreCase(cfg.wallStyle);
		// The interval is clamped to at least 2, which also rules out a modulo by zero. For
		// example, an interval of 0 or 1 still draws only every second tick, and an interval of 5
		// draws on ticks 0, 5, 10 and so on.
		boolean wallTick = tick % Math.max(2, glass ? cfg.wallGlassInterval : cfg.wallInterval) == 0;
		boolean previewTick = tick % Math.max(2, cfg.wallInterval) == 0;
		if (!wallTick && !previewTick) {
			return;
		}
		if (wallTick) {
			// Offline players can never draw a wall again: drop their entries.
			WALLS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			DimBorder border = BorderManager.get(player.level());
			// Nothing to show when there is no border, while the border is open,
			// or for spectators.
			if (border == null || player.isSpectator() || BorderManager.isOpen(player.level())) {
				continue;
			}
			// Players whose client draws the wall itself get no wall particles.
			if (wallTick && !BorderSync.clientDraws(player)) {
				drawWall(player, border, glass, tick);
			}
			if (previewTick) {
				// Both previews run only on preview ticks, independently of whether this player
				// got a wall.
				drawPreview(player, border);
				LandSale.drawPreview(player);
			}
		}
	}

	/** Show the wall along the border near the player. The geometry is
	 *  cached per player (see {@link WallCache}); only the particle emission
	 *  runs on every call. */
	private static void drawWall(ServerPlayer player, DimBorder border, boolean glass, int tick) {
		ServerLevel level = player.level();
		int bx = Mth.floor(player.getX());
		int by = Mth.floor(player.getY());
		int bz = Mth.floor(player.getZ());
		WallCache cache = WALLS.get(player.getUUID());
		// Level and border are compared by identity, while version() catches in-place border
		// edits. Movement is measured from the block position at build time: built at x=10, a
		// player at x=11 reuses the cache, but at x=12 the difference 2 reaches MOVE_RECALC and
		// forces a rebuild.
		if (cache == null || cache.level() != level || cache.border() != border
				|| cache.version() != border.version() || cache.glass() != glass
				|| tick - cache.tick() >= REFRESH_TICKS
				|| Math.abs(cache.x() - bx) >= MOVE_RECALC || Math.abs(cache.y() - by) >= MOVE_RECALC
				|| Math.abs(cache.z() - bz) >= MOVE_RECALC) {
			List<WallPoint> points = computeWall(player, border, glass);
			// Every point of one seam shares its midpoint's squared distance, so a seam's points
			// stay together in the order.
			points.sort((a, b) -> Double.compare(a.distSq(), b.distSq()));
			if (points.size() > MAX_WALL_POINTS) {
				// Sorted nearest-first, so the cap only ever drops far-away points.
				points = new ArrayList<>(points.subList(0, MAX_WALL_POINTS));
			}
			// Stores the build position and tick so later calls can measure movement and age
			// against them.
			cache = new WallCache(level, border, border.version(), bx, by, bz, tick, glass, points);
			WALLS.put(player.getUUID(), cache);
		}
		// Between rebuilds the same points are re-sent, so terrain changes appear only at the next
		// rebuild.
		for (WallPoint p : cache.points()) {
			send(player, level, p.particle(), p.x(), p.y(), p.z());
		}
	}

	/** Max particle points the wall sends to one player per draw; the nearest are kept. */
	private static final int MAX_WALL_POINTS = 600;
	/** Recompute the wall when the player moved this many blocks along any axis. */
	private static final int MOVE_RECALC = 2;
	/** Recompute at least this often, in case the terrain around the player changed. */
	private static final int REFRESH_TICKS = 60;

	/** The wall geometry for one player within the configured range: every
	 *  border seam on a visible floor, colored by the owner of the inside cell. */
	private static List<WallPoint> computeWall(ServerPlayer player, DimBorder border, boolean glass) {
		// Scans a square of side 2*range+1 around the player. Each loaded inside cell contributes
		// one seam per horizontal neighbor outside the border, and seams are then cut to a circle
		// by their midpoint distance.
		List<WallPoint> out = new ArrayList<>();
		ServerLevel level = player.level();
		int range = GrenzlandConfig.get().wallRange;
		int px = Mth.floor(player.getX());
		int py = Mth.floor(player.getY());
		int pz = Mth.floor(player.getZ());
		double rangeSq = (double) range * range;
		Vec3 eye = player.getEyePosition();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Resolve team colors once per owner instead of once per seam.
		Map<String, Integer> colorOf = new HashMap<>();
		for (int x = px - range; x <= px + range; x++) {
			for (int z = pz - range; z <= pz + range; z++) {
				// Cells whose chunk isn't loaded are skipped, so the scan reads only loaded
				// terrain.
				if (!border.contains(x, z) || !level.hasChunkAt(x, z)) {
					continue;
				}
				for (Direction d : Direction.Plane.HORIZONTAL) {
					if (border.contains(x + d.getStepX(), z + d.getStepZ())) {
						continue;
					}
					// Seam segment on the cell edge facing d.
					double ex0;
					double ez0;
					double ex1;
					double ez1;
					// NORTH is the cell's low-z edge, SOUTH its z+1 edge, WEST its low-x edge, and
					// default (EAST) its x+1 edge. For example, cell (3,7) facing SOUTH gives the
					// segment (3,8)-(4,8).
					switch (d) {
						case NORTH -> { ex0 = x; ez0 = z; ex1 = x + 1; ez1 = z; }
						case SOUTH -> { ex0 = x; ez0 = z + 1; ex1 = x + 1; ez1 = z + 1; }
						case WEST -> { ex0 = x; ez0 = z; ex1 = x; ez1 = z + 1; }
						default -> { ex0 = x + 1; ez0 = z; ex1 = x + 1; ez1 = z + 1; }
					}
					double mx = (ex0 + ex1) / 2 - player.getX();
					double mz = (ez0 + ez1) / 2 - player.getZ();
					// Only horizontal distance counts; height is ignored. With range 16, seams
					// whose midpoints are farther than 16 blocks (distSq > 256) are dropped.
					double distSq = mx * mx + mz * mz;
					if (distSq > rangeSq) {
						continue;
					}
					double dist = Math.sqrt(distSq);
					String owner = border.owner(DimBorder.key(x, z));
					// Unowned cells use the default red constants; owned cells look up the owner's
					// team color once per owner per rebuild.
					int color = owner == null ? 0xFF2020 : colorOf.computeIfAbsent(owner,
							o -> TeamColors.ofOwner(level.getServer(), o));
					DustParticleOptions dust = dust(color, dist);
					// The scan window grows with distance, capped at MAX_FLOOR_SCAN.
					int scanUp = Math.min(MAX_FLOOR_SCAN, FLOOR_SCAN_UP + (int) (dist / 3.0));
					int scanDown = Math.min(MAX_FLOOR_SCAN, FLOOR_SCAN_DOWN + (int) (dist / 2.0));
					// Visibility target: the seam midpoint, 0.1 inside the cell.
					double cx = (ex0 + ex1) / 2 - d.getStepX() * 0.1;
					double cz = (ez0 + ez1) / 2 - d.getStepZ() * 0.1;
					// Draw the seam on every floor in the scan window that is close
					// or visible to the player.
					for (int y = py + scanUp; y >= py - scanDown; y--) {
						if (isFloor(level, pos.set(x, y, z))
								&& (!(dist > ALWAYS_VISIBLE) || canSee(level, player, eye, cx, y + 0.3, cz))) {
							if (glass) {
								// Glass draws one marker per seam, at the edge midpoint half a
								// block up.
								out.add(new WallPoint(WALL_GLASS, (ex0 + ex1) / 2, y + 0.5, (ez0 + ez1) / 2, distSq));
							} else {
								// Sparser dust farther away.
								double step = dist < 8 ? 0.2 : dist < 18 ? 0.5 : 1.0;
								for (double t = step / 2; t < 1; t += step) {
									double wx = ex0 + (ex1 - ex0) * t;
									double wz = ez0 + (ez1 - ez0) * t;
									out.add(new WallPoint(dust, wx, y + 0.1, wz, distSq));
								}
							}
						}
					}
				}
			}
		}
		return out;
	}

	// Cached dust per color and distance bucket.
	private static final Map<Long, DustParticleOptions> TEAM_DUST = new HashMap<>();

	/**
	 * Uses the same distance buckets as the dust step. Non-default colors are cached under
	 * color<<2|size: the low two bits hold the bucket (0 to 2), so each color has three distinct
	 * keys.
	 */
	private static DustParticleOptions dust(int color, double dist) {
		int size = dist < 8 ? 0 : dist < 18 ? 1 : 2;
		if (color == 0xFF2020) {
			return size == 0 ? WALL_NEAR : size == 1 ? WALL_MID : WALL_FAR;
		}
		return TEAM_DUST.computeIfAbsent((long) color << 2 | size,
				k -> new DustParticleOptions(color, size == 0 ? 1.7f : size == 1 ? 2.4f : 3.2f));
	}

	/**
	 * Can the player see (x,y,z)? A ray from the eye that hits no block
	 * in between counts as visible.
	 */
	private static boolean canSee(ServerLevel level, ServerPlayer player, Vec3 eye, double x, double y, double z) {
		// Uses visual block shapes and ignores fluids, so water doesn't block the ray. Any block
		// hit before the target counts as hidden.
		BlockHitResult hit = level.clip(new ClipContext(eye, new Vec3(x, y, z),
				ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.MISS;
	}

	/**
	 * A position is a floor when it doesn't block motion and the block below does, or when it is
	 * air directly above a fluid, so seams also show on water surfaces.
	 */
	private static boolean isFloor(ServerLevel level, BlockPos.MutableBlockPos pos) {
		BlockState at = level.getBlockState(pos);
		if (at.blocksMotion()) {
			return false; // wall level: not walkable
		}
		// pos is moved down and back up, so the caller's position is unchanged on return.
		pos.move(Direction.DOWN);
		BlockState below = level.getBlockState(pos);
		pos.move(Direction.UP);
		return below.blocksMotion() ? true
				: (at.isAir() && !below.getFluidState().isEmpty());
	}

	/**
	 * Package-level access to floorNear with its fixed scan window.
	 */
	static double floorAt(ServerLevel level, int x, int z, int py) {
		return floorNear(level, x, z, py);
	}

	/**
	 * Topmost standable floor in one column within the scan window around
	 * py, or py itself if there is none.
	 */
	private static double floorNear(ServerLevel level, int x, int z, int py) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Uses the fixed window from py+3 down to py-5 and returns the first floor found from the
		// top; for example, py 64 checks 67 down to 59.
		for (int y = py + FLOOR_SCAN_UP; y >= py - FLOOR_SCAN_DOWN; y--) {
			if (isFloor(level, pos.set(x, y, z))) {
				return y;
			}
		}
		// With no floor in the window, the marker sits at the player's own block level.
		return py;
	}

	/**
	 * Show the area expander's target while the player holds it: markers on
	 * every column it would add, at each column's own ground level.
	 */
	private static void drawPreview(ServerPlayer player, DimBorder border) {
		// The first hand in InteractionHand.values() order that holds an ExpanderItem is used; a
		// size of 0 means neither hand holds one.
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
		if (size == 0) {
			return;
		}
		// Target columns come back as packed keys, decoded with keyX and keyZ.
		LongList targets = BorderManager.targets(border, player, size, length);
		int py = Mth.floor(player.getY());
		for (long k : targets) {
			int x = DimBorder.keyX(k);
			int z = DimBorder.keyZ(k);
			// Each column gets its own floor height, lifted 0.1 so the markers sit above the
			// surface.
			double y = floorNear(player.level(), x, z, py) + 0.1;
			// Four corner points and a raised center mark the column.
			send(player, player.level(), PREVIEW, x + 0.15, y, z + 0.15);
			send(player, player.level(), PREVIEW, x + 0.85, y, z + 0.15);
			send(player, player.level(), PREVIEW, x + 0.15, y, z + 0.85);
			send(player, player.level(), PREVIEW, x + 0.85, y, z + 0.85);
			send(player, player.level(), PREVIEW, x + 0.5, y + 0.3, z + 0.5);
		}
	}

	private static void send(ServerPlayer player, ServerLevel level, ParticleOptions particle, double x, double y,
			double z) {
		// Sends one particle to this player only, with zero spread and speed, so it appears
		// exactly at the given point.
		level.sendParticles(player, particle, true, true, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
	}

	private static final float UNLOCK_VOLUME = 0.35f;

	/** Play the unlock feedback for added and enclosed columns. */
	public static void playUnlock(ServerLevel level, LongList added, LongList enclosed, double y) {
		GrenzlandConfig cfg = GrenzlandConfig.get();
		int total = added.size() + enclosed.size();
		if (total == 0) {
			return;
		}
		// A big unlock is shown as one firework salvo over all added and
		// enclosed columns instead of the per-column animations below.
		if (cfg.fireworkThreshold > 0 && total >= cfg.fireworkThreshold) {
			LongList all = new LongArrayList(added);
			all.addAll(enclosed);
			playFireworks(level, all, cfg.fireworkPercent);
			return;
		}
		int i = 0;
		for (long k : added) {
			// Added columns start 3 ticks apart: delays 0, 3, 6 and so on.
			ANIMS.add(new Anim(level, DimBorder.keyX(k) + 0.5, Math.floor(y), DimBorder.keyZ(k) + 0.5, false, i * 3, false, false));
			i++;
		}
		i = 0;
		for (long k : enclosed) {
			// Enclosed columns start after added ones begin, at 10 ticks and then 5 apart. Every
			// eighth one (i = 0, 8, 16, ...) plays a sound, and only the last is the finale.
			ANIMS.add(new Anim(level, DimBorder.keyX(k) + 0.5, Math.floor(y), DimBorder.keyZ(k) + 0.5, true, 10 + i * 5, i % 8 == 0, i == enclosed.size() - 1));
			i++;
		}
		// A soft chime at the first column.
		long first = added.isEmpty() ? enclosed.getLong(0) : added.getLong(0);
		level.playSound(null, DimBorder.keyX(first) + 0.5, y, DimBorder.keyZ(first) + 0.5, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, UNLOCK_VOLUME, 1.2f);
	}

	/**
	 * Launch a salvo of real firework rockets over a sampled fraction of the
	 * columns, with random delays so they don't all fire in one tick. Each rocket
	 * is a vanilla {@link FireworkRocketEntity} loaded with a random explosion.
	 */
	private static void playFireworks(ServerLevel level, LongList columns, double percent) {
		RandomSource random = level.getRandom();
		// The percentage of columns is rounded and clamped to between 1 and MAX_ROCKETS, and a
		// negative percent counts as 0. For example, 250 columns at 10% give 25 rockets, while
		// 1000 columns give 100, capped to 80.
		int count = Math.max(1, Math.min(MAX_ROCKETS,
				(int) Math.round(columns.size() * Math.max(0, percent) / 100.0)));
		// Shuffle a working copy and take the first `count` — a uniform sample of
		// the columns rather than always the first ones.
		long[] pool = columns.toLongArray();
		// A partial Fisher-Yates shuffle: each step swaps a random remaining key into slot n. The
		// n < pool.length check stops the loop when count exceeds the number of columns.
		for (int n = 0; n < count && n < pool.length; n++) {
			int j = n + random.nextInt(pool.length - n);
			long k = pool[j];
			pool[j] = pool[n];
			pool[n] = k;
			int x = DimBorder.keyX(k);
			int z = DimBorder.keyZ(k);
			if (!level.hasChunkAt(x, z)) {
				// Skipped columns aren't replaced, so fewer than count rockets may be queued.
				continue; // never force-load chunks for feedback
			}
			// The rocket starts half a block above the top motion-blocking block.
			double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			ROCKETS.add(new Rocket(level, x + 0.5, ground + 0.5, z + 0.5,
					rocket(random), random.nextInt(70)));
		}
	}

	/** A random rocket: 1-2 explosions with random colors and shapes. */
	static ItemStack rocket(RandomSource random) {
		// LARGE_BALL appears twice, so it is picked with a 2 in 5 chance.
		FireworkExplosion.Shape[] shapes = {FireworkExplosion.Shape.LARGE_BALL,
				FireworkExplosion.Shape.LARGE_BALL, FireworkExplosion.Shape.SMALL_BALL,
				FireworkExplosion.Shape.STAR, FireworkExplosion.Shape.BURST};
		List<FireworkExplosion> explosions = new ArrayList<>();
		int n = 1 + random.nextInt(2);
		for (int e = 0; e < n; e++) {
			int c1 = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
			int c2 = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
			int fade = FIREWORK_COLORS[random.nextInt(FIREWORK_COLORS.length)];
			explosions.add(new FireworkExplosion(shapes[random.nextInt(shapes.length)],
					IntList.of(c1, c2), IntList.of(fade), random.nextBoolean(), random.nextBoolean()));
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
			// Post-decrement: a delay of 0 fires on the first tick, and a delay of 3 fires on the
			// fourth.
			if (r.delay-- > 0) {
				continue;
			}
			it.remove();
			// The chunk is checked again at spawn time, since it may have unloaded during the
			// delay.
			if (r.level.hasChunkAt(Mth.floor(r.x), Mth.floor(r.z))) {
				r.level.addFreshEntity(new FireworkRocketEntity(r.level, r.x, r.y, r.z, r.stack));
			}
		}
	}

	public static void playStartArea(ServerLevel level, DimBorder border, int cx, int cz, double y) {
		level.playSound(null, cx + 0.5, y, cz + 0.5, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1f);
		// 60 end-rod particles spread around the start column, one block above y.
		level.sendParticles(ParticleTypes.END_ROD, cx + 0.5, y + 1, cz + 0.5, 60, 1.5, 1, 1.5, 0.05);
	}

	public static void announceEnclosed(ServerLevel level, int count) {
		// Every player in the level gets the message, with the enclosed count as its argument.
		for (ServerPlayer player : level.players()) {
			player.sendSystemMessage(Component.translatable("grenzland.msg.enclosed", count)
					.withStyle(ChatFormatting.LIGHT_PURPLE));
		}
	}

	private static void tickAnimations() {
		// Rockets are processed first, on every call, whatever the wall cadence.
		tickRockets();
		Iterator<Anim> it = ANIMS.iterator();
		while (it.hasNext()) {
			Anim a = it.next();
			// The increment runs before the check; age 0 is the animation's first visible tick.
			a.age++;
			if (a.age < 0) {
				continue;
			}
			if (a.special ? tickSpecial(a) : tickNormal(a)) {
				it.remove();
			}
		}
	}

	/** Returns true when the animation is finished. */
	private static boolean tickNormal(Anim a) {
		// The glow burst marks the start. Every second tick an end rod rises 0.12 blocks per tick,
		// about 4.3 blocks by age 36, when the animation ends.
		if (a.age == 0) {
			a.level.sendParticles(ParticleTypes.GLOW, a.x, a.y + 0.2, a.z, 8, 0.3, 0.05, 0.3, 0.005);
		}
		if (a.age % 2 == 0) {
			double h = a.y + a.age * 0.12;
			a.level.sendParticles(ParticleTypes.END_ROD, a.x, h, a.z, 1, 0.2, 0.02, 0.2, 0);
		}
		return a.age >= 36;
	}

	/** Returns true when the animation is finished. */
	private static boolean tickSpecial(Anim a) {
		if (a.age == 0) {
			if (a.sound) {
				a.level.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.7f * UNLOCK_VOLUME, 1.6f);
			}
			a.level.sendParticles(ParticleTypes.FIREWORK, a.x, a.y + 0.5, a.z, 12, 0.3, 0.3, 0.3, 0.06);
		}
		// Spiral totems up the column.
		double angle = a.age * 0.22;
		double r = 0.45;
		double h = a.y + a.age * 0.06;
		if (a.age % 2 == 0) {
			a.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, a.x + Math.cos(angle) * r, h,
					a.z + Math.sin(angle) * r, 1, 0, 0, 0, 0);
			a.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, a.x - Math.cos(angle) * r, h,
					a.z - Math.sin(angle) * r, 1, 0, 0, 0, 0);
		}
		// At age 60 a final burst fires at the top of the spiral; the level-up sound plays only
		// for the finale column.
		if (a.age == 60) {
			a.level.sendParticles(ParticleTypes.FIREWORK, a.x, h, a.z, 20, 0.2, 0.2, 0.2, 0.08);
			if (a.finale) {
				a.level.playSound(null, a.x, h, a.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, UNLOCK_VOLUME, 1.4f);
			}
		}
		return a.age >= 60;
	}
}
