/*
 * Keeps the Nether closed until an opening moment stored in SeState, which onStarted fixes once
 * from the configured number of days. tick checks once per second whether that moment has passed
 * and then calls open; until then it keeps a sidebar countdown drawn, or removes it when the
 * config turns it off. blocksPortal is asked per entity to stop portal travel while the gate is
 * closed and sends throttled reminders to players. chunkStart later gives a player in the Nether a
 * claimed 16x16 chunk area, a home point and a one-time greeting. The hint timestamps and the last
 * drawn timer text are static state shared by these calls; clear and removeDashboard reset them.
 */
package de.selleria.borderlandse;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.BorderVisuals;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * The Nether gate: until the configured opening time, portals do nothing and players
 * get a reminder. On opening there is a server-wide broadcast, and first
 * Nether visitors get their own 16x16 chunk area there.
 */
public final class NetherGate {

	/**
	 * Dimension id as text for callers; isNether compares against Level.NETHER directly instead.
	 */
	public static final String NETHER = "minecraft:the_nether";
	/** Translation key of the Nether greeting. */
	public static final String GREETING_KEY = "borderland_se.msg.nether_welcome";

	/**
	 * Every dashboard call looks up, creates or removes an objective by this one name, so they all
	 * act on the same sidebar.
	 */
	private static final String OBJECTIVE = "bse_nether"; // fixed internal name of the sidebar objective

	/** Dates are shown in Europe/Berlin time. */
	private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	/**
	 * Shows a German short weekday, day, month and 24-hour time between the literal words 'um' and
	 * 'Uhr'; no year is shown.
	 */
	private static final DateTimeFormatter DATE =
			DateTimeFormatter.ofPattern("EE dd.MM. 'um' HH:mm 'Uhr'", Locale.GERMANY);

	/** Time of the last portal hint per player, cleared in clear(). */
	private static final Map<UUID, Long> LAST_HINT = new HashMap<>();

	private static MinecraftServer server;

	private NetherGate() {
	}

	public static void onStarted(MinecraftServer s) {
		server = s;
		// An empty shownTimer makes the next updateDashboard draw the fixed lines as well as the
		// timer.
		shownTimer = ""; // redraw the dashboard after every start
		SeState se = SeState.get(s);
		// Zero works as "never scheduled", so a restart keeps a time that was already stored
		// instead of moving it.
		if (se.netherOpenAt() == 0 && !se.netherOpened()) {
			// Fractional days become milliseconds at 86,400,000 per day; for example, 1.5 days
			// puts the opening 129,600,000 ms after now.
			long at = System.currentTimeMillis() + Math.round(GrenzlandConfig.get().netherDays * 86_400_000.0);
			se.setNetherOpenAt(at);
			Grenzland.LOGGER.info("Nether öffnet am {}", DATE.format(Instant.ofEpochMilli(at).atZone(BERLIN)));
		}
	}

	/**
	 * Resets the static state so a later server start begins with no leftover reminder throttling.
	 */
	public static void clear() {
		server = null;
		LAST_HINT.clear();
	}

	/** Is the nether open right now? */
	public static boolean isOpen(MinecraftServer s) {
		SeState se = SeState.get(s);
		// If the stored time is zero, the comparison is always true, so isOpen reports open.
		return se.netherOpened() || System.currentTimeMillis() >= se.netherOpenAt();
	}

	/**
	 * Is the gate still closed for this entity's server? Then the portal is blocked and players
	 * get the reminder, at most once per three seconds, so that standing in the portal doesn't spam.
	 */
	public static boolean blocksPortal(Entity entity) {
		// Entities that are not on a server level are never blocked, and nothing is blocked once
		// the gate reports open.
		if (!(entity.level() instanceof ServerLevel level) || isOpen(level.getServer())) {
			return false;
		}
		// Other entities are blocked silently; only players get a reminder.
		if (entity instanceof ServerPlayer p) {
			long now = System.currentTimeMillis();
			Long last = LAST_HINT.get(p.getUUID());
			// Throttle: a hint sent at 10,000 ms allows the next one only after 13,000 ms.
			if (last == null || now - last > 3000) {
				LAST_HINT.put(p.getUUID(), now);
				p.sendOverlayMessage(Component.literal("🔥 Der Nether ist noch zu – er öffnet in "
						+ remaining(level.getServer()))
						.withStyle(ChatFormatting.RED));
			}
		}
		// True blocks the portal for every entity on a closed server, not just for players.
		return true;
	}

	/** Remaining time until opening, for messages and the dashboard. */
	public static String remaining(MinecraftServer s) {
		// Clamped at zero, so a time already in the past shows 00:00:00 instead of a negative
		// value.
		long ms = Math.max(0, SeState.get(s).netherOpenAt() - System.currentTimeMillis());
		long sec = ms / 1000;
		long d = sec / 86400;
		// Worked example: 93,784 seconds gives d=1, h=7,384/3600=2, m=184/60=3, s=4, shown as "1 T
		// 02:03:04".
		long h = (sec % 86400) / 3600;
		long m = (sec % 3600) / 60;
		long sRest = sec % 60;
		// The day part appears only from one full day on; below that the text is just
		// hours:minutes:seconds.
		return d > 0
				? String.format(Locale.ROOT, "%d T %02d:%02d:%02d", d, h, m, sRest)
				: String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, sRest);
	}

	/** The fixed opening moment as text. */
	public static String openDate(MinecraftServer s) {
		return DATE.format(Instant.ofEpochMilli(SeState.get(s).netherOpenAt()).atZone(BERLIN));
	}

	/** Per-second upkeep: open when due, dashboard countdown while it is still closed. */
	public static void tick(MinecraftServer s, int tick) {
		// Runs on one tick value in twenty (7, 27, 47, …), which is once per second at the normal
		// 20 ticks per second.
		if (tick % 20 != 7) {
			return;
		}
		SeState se = SeState.get(s);
		if (se.netherOpened()) {
			return;
		}
		// Reaching the time calls open, which also takes the dashboard down, so no countdown is
		// drawn that second.
		if (System.currentTimeMillis() >= se.netherOpenAt()) {
			open(s);
			return;
		}
		// The flag is read on every pass, so turning it on or off takes effect within a second.
		if (GrenzlandConfig.get().netherDashboard) {
			updateDashboard(s);
		} else {
			removeDashboard(s); // turned off in the config: disappear live
		}
	}

	/** Opening: permanent, broadcast, title and sound for players already online. */
	public static void open(MinecraftServer s) {
		SeState se = SeState.get(s);
		// Guard so the broadcast, titles and sound happen only once, even when opening is
		// triggered by a command and by tick.
		if (se.netherOpened()) {
			return;
		}
		se.setNetherOpened(true);
		// An early opening moves the stored time to now, so remaining and openDate match the real
		// opening.
		if (se.netherOpenAt() > System.currentTimeMillis()) {
			se.setNetherOpenAt(System.currentTimeMillis()); // so the display shows it as open
		}
		removeDashboard(s);

		s.getPlayerList().broadcastSystemMessage(
				Component.literal("🔥 Der Nether ist jetzt offen! Baut ein Netherportal – beim ersten Betreten bekommt ihr dort eine eigene 16×16-Startfläche.")
						.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
		// Only players online at this moment get the title and the sound.
		for (ServerPlayer p : s.getPlayerList().getPlayers()) {
			p.connection.send(new ClientboundSetTitleTextPacket(
					Component.literal("Der Nether ist offen!").withStyle(ChatFormatting.RED)));
			p.connection.send(new ClientboundSetSubtitleTextPacket(
					Component.literal("Baut ein Portal und erkundet ihn").withStyle(ChatFormatting.GOLD)));
			// A null player argument sends the sound to everyone nearby, played at each player's
			// own position.
			p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
					SoundEvents.END_PORTAL_SPAWN, SoundSource.MASTER, 0.6F, 1.0F);
		}
		Grenzland.LOGGER.info("Der Nether ist jetzt offen");
	}

	/** Restarts the countdown with the given hours, or opens now for zero/negative hours. */
	public static void setOpenIn(MinecraftServer s, double hours) {
		SeState se = SeState.get(s);
		// Zero or negative hours open the Nether right away instead of scheduling it.
		if (hours <= 0) {
			open(s);
			return;
		}
		// Clearing the flag closes an already open Nether again and lets tick resume the
		// countdown.
		se.setNetherOpened(false);
		// Hours become milliseconds; for example, 2.5 hours is 9,000,000 ms from now.
		se.setNetherOpenAt(System.currentTimeMillis() + Math.round(hours * 3_600_000L));
		// The date line is drawn only on a full redraw, so it is reset here so the dashboard shows
		// the new opening date.
		shownTimer = "";
	}

	/**
	 * The countdown text last drawn on the sidebar; empty means the fixed lines still need
	 * drawing.
	 */
	private static String shownTimer = "";

	/**
	 * Dashboard: sidebar objective "bse_nether", shown server-wide in the sidebar slot.
	 */
	private static void updateDashboard(MinecraftServer s) {
		Scoreboard board = s.getScoreboard();
		Objective obj = board.getObjective(OBJECTIVE);
		// The objective is missing on the first draw and after removeDashboard, so it is created
		// again here.
		if (obj == null) {
			obj = board.addObjective(OBJECTIVE, ObjectiveCriteria.DUMMY,
					Component.literal("🔥 Nether-Öffnung")
							.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
					ObjectiveCriteria.RenderType.INTEGER, false, BlankFormat.INSTANCE);
			shownTimer = ""; // new objective: draw all lines immediately
		}
		// Set again on every pass, so another objective that takes the sidebar slot is replaced
		// within a second.
		if (board.getDisplayObjective(DisplaySlot.SIDEBAR) != obj) {
			board.setDisplayObjective(DisplaySlot.SIDEBAR, obj);
		}
		String text = remaining(s);
		if (text.equals(shownTimer)) {
			return; // only on ticker change: the sidebar must not flicker
		}
		// Must be read before shownTimer is overwritten on the next line.
		boolean first = shownTimer.isEmpty(); // newly drawn, then set the fixed lines
		shownTimer = text;

		// timer lines every change, fixed lines once only. The "\u00a7N" holders keep the
		// lines distinct.
		line(board, obj, "§1", 5, Component.literal("Der Nether öffnet in").withStyle(ChatFormatting.GRAY));
		line(board, obj, "§2", 4, Component.literal("⏳ " + text)
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
		// The fixed lines remain as scores in the objective, so they are set only on a full
		// redraw.
		if (first) {
			line(board, obj, "§3", 3, Component.literal(" "));
			line(board, obj, "§4", 2, Component.literal("am " + openDate(s)).withStyle(ChatFormatting.YELLOW));
			line(board, obj, "§5", 1, Component.literal("Portale sind bis dahin zu").withStyle(ChatFormatting.DARK_GRAY));
		}
	}

	/** Sets one line with fixed position and text. */
	private static void line(Scoreboard board, Objective obj, String holder, int score, Component text) {
		// A fixed holder per line means each update overwrites the same row instead of adding a
		// new one.
		ScoreAccess acc = board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(holder), obj);
		acc.set(score);
		acc.display(text);
		acc.numberFormatOverride(BlankFormat.INSTANCE); // line without score number
	}

	/**
	 * Removing the objective drops all of its lines at once; the reset below makes the next
	 * creation draw in full.
	 */
	private static void removeDashboard(MinecraftServer s) {
		Objective obj = s.getScoreboard().getObjective(OBJECTIVE);
		if (obj != null) {
			s.getScoreboard().removeObjective(obj);
		}
		shownTimer = "";
	}

	/**
	 * First nether entry of a player: own area covering the 16x16 chunk the player stands in,
	 * home point, greeting. Returns the area.
	 */
	public static DimBorder chunkStart(ServerLevel level, ServerPlayer player) {
		GrenzlandState state = GrenzlandState.get(level.getServer());
		BlockPos p = player.blockPosition();
		String owner = player.getUUID().toString();
		// The loop below uses the area returned here for this player as owner.
		DimBorder area = BorderManager.getOrInit(level, p.getX(), p.getZ(), player.getY(), owner);
		ChunkPos cp = ChunkPos.containing(p);
		LongArrayList added = new LongArrayList();
		// Minimum and maximum block bounds are both included, so the loop covers all 16x16 = 256
		// columns of the chunk.
		for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++) {
			for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
				// Only columns that add reports as true are collected, so added holds at most 256
				// keys and is passed on to fillEnclosed.
				if (area.add(x, z, owner)) {
					added.add(DimBorder.key(x, z));
				}
			}
		}
		BorderManager.fillEnclosed(area, added, owner);
		// The home is set at the player's current block in this dimension.
		state.setHome(player.getUUID(), player.getName().getString(), BorderManager.dimKey(level), p);
		// Marks the saved data as changed so the new area and home are written to disk.
		state.setDirty();
		BorderVisuals.playStartArea(level, area, p.getX(), p.getZ(), player.getY());

		SeState se = SeState.get(level.getServer());
		// The area and home are set up on every call, but the greeting goes to each player only
		// once, as tracked in SeState.
		if (!se.netherGreeted(player.getUUID())) {
			se.setNetherGreeted(player.getUUID());
			player.sendSystemMessage(Component
					.translatableWithFallback(GREETING_KEY,
							"🔥 Willkommen im Nether! Dieser ganze Chunk (16×16) ist jetzt deine Nether-Startfläche.")
					.withStyle(ChatFormatting.GOLD));
		}
		Grenzland.LOGGER.info("{} betritt den Nether: Startfläche Chunk {} {} ({} Blöcke neu)", player.getName().getString(), cp.x(), cp.z(), added.size());
		return area;
	}

	public static boolean isNether(ServerLevel level) {
		// Compares the level's dimension key with Level.NETHER by reference.
		return level.dimension() == Level.NETHER;
	}

	/** Text for /nether status. */
	public static Component status(MinecraftServer s) {
		// Uses the same open test as the portal block, so the status text matches what portals do.
		if (isOpen(s)) {
			return Component.literal("🔥 Der Nether ist offen.").withStyle(ChatFormatting.GREEN);
		}
		return Component.literal("🔥 Der Nether öffnet in " + remaining(s) + " (am " + openDate(s) + ").")
				.withStyle(ChatFormatting.GOLD);
	}

	/**
	 * Delegates to Mth.floor, which rounds toward negative infinity, so -0.5 gives -1.
	 */
	static int floor(double v) {
		return Mth.floor(v);
	}
}
