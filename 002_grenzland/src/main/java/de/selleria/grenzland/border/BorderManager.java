package de.selleria.grenzland.border;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.quest.QuestRewards;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Zonen anlegen, erweitern und eingeschlossene Leerflächen füllen.
 */
public final class BorderManager {
	private BorderManager() {}

	/**
	 * Wie weit in Blickrichtung nach der ersten freien Zelle gesucht wird.
	 */
	public static final int MAX_REACH = 64;

	public static String dimKey(ServerLevel level) {
		return level.dimension().identifier().toString();
	}

	/** ob die Dimension geöffnet ist und ganz ohne Grenze gilt (z. B. das End nach dem Drachen) */
	public static boolean isOpen(ServerLevel level) {
		return GrenzlandState.get(level.getServer()).isOpen(dimKey(level));
	}

	/** ob die Dimension allen gehört: im End gibt es keine Rechte */
	public static boolean isShared(String dim) {
		return "minecraft:the_end".equals(dim);
	}

	public static DimBorder get(ServerLevel level) {
		return GrenzlandState.get(level.getServer()).getBorder(dimKey(level));
	}

	/** holt die Startzone oder legt sie an und spielt den Aufbau ab */
	public static DimBorder getOrInit(ServerLevel level, int x, int z, double y, String owner) {
		GrenzlandState state = GrenzlandState.get(level.getServer());
		DimBorder border = state.getBorder(dimKey(level));
		if (border != null) {
			return border;
		}
		border = createStartArea(x, z, owner);
		state.putBorder(dimKey(level), border);
		BorderVisuals.playStartArea(level, border, x, z, y);
		return border;
	}

	/** Zone neu anlegen und die Heimatpunkte der Dimension löschen */
	public static DimBorder reset(ServerLevel level, int x, int z, double y, String owner) {
		GrenzlandState state = GrenzlandState.get(level.getServer());
		DimBorder border = createStartArea(x, z, owner);
		state.putBorder(dimKey(level), border);
		state.clearHomes(dimKey(level));
		BorderVisuals.playStartArea(level, border, x, z, y);
		return border;
	}

	/** weitere Startfläche zur bestehenden Zone hinzufügen;
	 *  ohne Zone wie {@link #getOrInit} */
	public static DimBorder addStartArea(ServerLevel level, int x, int z, double y, String owner) {
		GrenzlandState state = GrenzlandState.get(level.getServer());
		DimBorder border = state.getBorder(dimKey(level));
		if (border == null) {
			return getOrInit(level, x, z, y, owner);
		}
		// A negative radius counts as 0, giving one column. Radius 2 gives 5×5 = 25 columns.
		int r = Math.max(0, GrenzlandConfig.get().startRadius);
		LongList added = new LongArrayList();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				// Only columns that were newly added are passed on, since only they can close off
				// an empty area.
				if (border.add(x + dx, z + dz, owner)) {
					added.add(DimBorder.key(x + dx, z + dz));
				}
			}
		}
		fillEnclosed(border, added, owner); // füllt dadurch eingeschlossene Leerflächen
		state.setDirty();
		BorderVisuals.playStartArea(level, border, x, z, y);
		return border;
	}

	private static DimBorder createStartArea(int x, int z, String owner) {
		int r = Math.max(0, GrenzlandConfig.get().startRadius);
		DimBorder border = new DimBorder(x, z);
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				border.add(x + dx, z + dz, owner);
			}
		}
		return border;
	}

	/** ob die Säule freigeschaltet ist; ohne Zone ist alles frei */
	public static boolean isUnlocked(ServerLevel level, int x, int z) {
		DimBorder border = get(level);
		return border == null || border.contains(x, z);
	}

	/** neue Zellen vor der Spielfigur in ihrer Blickrichtung */
	public static LongList targets(DimBorder border, Player player, int size, int length) {
		return targets(border, Mth.floor(player.getX()), Mth.floor(player.getZ()),
			player.getDirection(), size, length);
	}

	/** quadratisches Gebiet voraus */
	public static LongList targets(DimBorder border, int px, int pz, Direction dir, int size) {
		return targets(border, px, pz, dir, size, size);
	}

	/**
	 * Neue Zellen in Blickrichtung: ein Streifen ab der ersten freien Zelle,
	 * {@code length} tief und {@code size} breit. Bereits freigeschaltete
	 * Zellen im Streifen werden ausgelassen.
	 */
	public static LongList targets(DimBorder border, int px, int pz, Direction dir, int size, int length) {
		LongList result = new LongArrayList();
		// Anfang: die erste freie Zelle in Blickrichtung
		int fx = 0;
		int fz = 0;
		boolean found = false;
		// k starts at 0, so the player's own column counts. MAX_REACH 64 checks 65 columns.
		for (int k = 0; k <= MAX_REACH; k++) {
			int cx = px + dir.getStepX() * k;
			int cz = pz + dir.getStepZ() * k;
			if (!border.contains(cx, cz)) {
				fx = cx;
				fz = cz;
				found = true;
				break;
			}
		}
		if (!found) {
			return result; // keine freie Zelle in Reichweite
		}
		Direction right = dir.getClockWise();
		// Breite: ab 3 zentriert (gerade Breiten nach rechts versetzt);
		// darunter beginnt der Streifen geradeaus und reicht nach rechts
		int lMin = size >= 3 ? -(size - 1) / 2 : 0;
		int lMax = lMin + size - 1;
		for (int f = 0; f < length; f++) {
			for (int l = lMin; l <= lMax; l++) {
				int x = fx + dir.getStepX() * f + right.getStepX() * l;
				int z = fz + dir.getStepZ() * f + right.getStepZ() * l;
				if (!border.contains(x, z)) {
					result.add(DimBorder.key(x, z));
				}
			}
		}
		return result;
	}

	/** fügt Zellen hinzu, füllt eingeschlossene Leerflächen, spielt die Effekte;
	 *  liefert die Anzahl neu hinzugefügter Zellen */
	public static int expand(ServerLevel level, Player player, int size, int length) {
		String owner = player.getUUID().toString();
		DimBorder border = getOrInit(level, Mth.floor(player.getX()), Mth.floor(player.getZ()),
			player.getY(), owner);
		LongList targets = targets(border, player, size, length);
		if (targets.isEmpty()) {
			return 0;
		}
		// Heimat-Komponenten vor dem Zuwachs merken, um Verschmelzungen zu melden
		GrenzlandState state = GrenzlandState.get(level.getServer());
		// Must be taken before cells are added, or no merge could be detected.
		Map<String, Integer> before = StartAreas.homeComponents(state, dimKey(level), border);
		LongList added = new LongArrayList();
		for (long k : targets) {
			if (border.add(DimBorder.keyX(k), DimBorder.keyZ(k), owner)) {
				added.add(k);
			}
		}
		state.setDirty();
		LongList enclosed = fillEnclosed(border, added, owner);
		BorderVisuals.playUnlock(level, added, enclosed, player.getY());
		if (!enclosed.isEmpty()) {
			BorderVisuals.announceEnclosed(level, enclosed.size());
			if (player instanceof ServerPlayer serverPlayer) {
				QuestRewards.grant(serverPlayer, "enclosed");
			}
		}
		if (!added.isEmpty()) {
			StartAreas.announceMerge(level, border, before, added.getLong(0), player.getY());
		}
		return added.size();
	}

	/**
	 * Füllt die an {@code changed} grenzenden, eingeschlossenen Leerflächen
	 * ohne Besitzer.
	 */
	public static LongList fillEnclosed(DimBorder border, LongList changed) {
		return fillEnclosed(border, changed, null);
	}

	/**
	 * Füllt die an {@code changed} grenzenden Leerflächen, die vollständig
	 * von der Zone umschlossen sind, und trägt {@code owner} als Besitzer ein.
	 * Flächen, die die Grenzen der Zone verlassen oder die Obergrenze
	 * {@code maxEnclosedFill} erreichen, gelten als offen.
	 *
	 * @return die neu freigeschalteten Zellen
	 */
	public static LongList fillEnclosed(DimBorder border, LongList changed, String owner) {
		LongList unlocked = new LongArrayList();
		// Shared across all seeds, so a region touching several changed cells is flooded once. An
		// open region is not retried either.
		LongOpenHashSet checked = new LongOpenHashSet();
		int limit = GrenzlandConfig.get().maxEnclosedFill;
		for (long c : changed) {
			int cx = DimBorder.keyX(c);
			int cz = DimBorder.keyZ(c);
			for (Direction d : Direction.Plane.HORIZONTAL) {
				int nx = cx + d.getStepX();
				int nz = cz + d.getStepZ();
				long nk = DimBorder.key(nx, nz);
				if (border.contains(nx, nz) || checked.contains(nk)) {
					continue;
				}
				// Flood-Fill: jede Leerzelle wird nur einmal besucht
				LongList region = new LongArrayList();
				boolean escaped = false;
				LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
				// Cells of this flood only; a cell checked by an earlier flood belongs to an open region.
				LongOpenHashSet seen = new LongOpenHashSet();
				queue.enqueue(nk);
				seen.add(nk);
				while (!queue.isEmpty()) {
					long k = queue.dequeueLong();
					int x = DimBorder.keyX(k);
					int z = DimBorder.keyZ(k);
					// A region that leaves insideBounds or reaches the limit is open, and none of
					// its cells are added. A limit of 0 or less makes every region open.
					if (!border.insideBounds(x, z) || region.size() >= limit || checked.contains(k)) {
						escaped = true;
						break;
					}
					region.add(k);
					for (Direction d2 : Direction.Plane.HORIZONTAL) {
						int ax = x + d2.getStepX();
						int az = z + d2.getStepZ();
						long ak = DimBorder.key(ax, az);
						// seen.add is false for cells already seen, so each cell is enqueued at
						// most once.
						if (!border.contains(ax, az) && seen.add(ak)) {
							queue.enqueue(ak);
						}
					}
				}
				checked.addAll(seen);
				if (!escaped) {
					for (long k : region) {
						border.add(DimBorder.keyX(k), DimBorder.keyZ(k), owner);
					}
					unlocked.addAll(region);
				}
			}
		}
		return unlocked;
	}
}
