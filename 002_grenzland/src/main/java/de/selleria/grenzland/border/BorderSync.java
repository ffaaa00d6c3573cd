package de.selleria.grenzland.border;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.network.BorderSyncPayload;
import de.selleria.grenzland.network.StartAreasPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Schickt die Zonen jeder Dimension und die Startflächen an Clients, die
 * die Pakete empfangen können — beim Beitritt sowie bei Änderungen.
 */
public final class BorderSync {
	private BorderSync() {}

	/**
	 * Zuletzt gesendete Zone und ihre Version pro Dimension.
	 */
	private record Sent(DimBorder border, int version) {}

	/**
	 * Compared by identity as well as version, so a replaced zone is resent even if its version
	 * number matches.
	 */
	private static final Map<String, Sent> SENT = new HashMap<>();

	/** zuletzt gesendete {@code homesVersion} des Zustands (−1 = noch nichts gesendet) */
	private static int sentHomes = -1;

	public static void clear() {
		SENT.clear();
		sentHomes = -1;
	}

	/**
	 * ob der Client dieses Spielers den Zaun selbst zeichnet: Konfiguration
	 * erlaubt es und der Client kann das Zonen-Paket empfangen.
	 */
	public static boolean clientDraws(ServerPlayer player) {
		return GrenzlandConfig.get().clientBorder
			&& ServerPlayNetworking.canSend(player, BorderSyncPayload.TYPE);
	}

	/** Beitritt: alle vorhandenen Zonen schicken */
	public static void onJoin(ServerPlayer player) {
		// Zones and start areas are checked separately, since a client may accept one payload type
		// and not the other.
		GrenzlandState state = GrenzlandState.get(player.level().getServer());
		// Client ohne passenden Empfänger bekommt das Paket nicht
		if (ServerPlayNetworking.canSend(player, BorderSyncPayload.TYPE)) {
			state.borders().forEach((dim, border) ->
				ServerPlayNetworking.send(player, payload(dim, border)));
		}
		// danach die Startflächen
		if (ServerPlayNetworking.canSend(player, StartAreasPayload.TYPE)) {
			startAreas(state).forEach(p -> ServerPlayNetworking.send(player, p));
		}
	}

	/** jeden Tick: geänderte Startflächen und Zonen an verbundene Spieler senden */
	public static void tick(MinecraftServer server) {
		GrenzlandState state = GrenzlandState.get(server);

		// Heimatpunkte geändert → an alle verbundenen Spieler senden
		if (state.homesVersion() != sentHomes) {
			// Payloads are built once and shared by all recipients.
			sentHomes = state.homesVersion();
			List<StartAreasPayload> payloads = startAreas(state);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (ServerPlayNetworking.canSend(player, StartAreasPayload.TYPE)) {
					payloads.forEach(p -> ServerPlayNetworking.send(player, p));
				}
			}
		}

		state.borders().forEach((dim, border) -> {
			Sent last = SENT.get(dim);
			// Skips a dimension only when both the zone object and its version match what was sent
			// last.
			if (last != null && last.border() == border && last.version() == border.version()) {
				return; // unverändert → kein Paket
			}
			SENT.put(dim, new Sent(border, border.version()));
			// nur Clients, die das Paket empfangen können, erhalten es
			BorderSyncPayload payload = payload(dim, border);
			for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
				if (ServerPlayNetworking.canSend(recipient, BorderSyncPayload.TYPE)) {
					ServerPlayNetworking.send(recipient, payload);
				}
			}
		});
	}

	/**
	 * Ein Paket mit den Heimatpunkten pro Dimension mit Zone.
	 */
	private static List<StartAreasPayload> startAreas(GrenzlandState state) {
		// A negative radius is sent as 0, matching the zone's own start area.
		int radius = Math.max(0, GrenzlandConfig.get().startRadius);
		List<StartAreasPayload> result = new ArrayList<>();
		for (String dim : state.borders().keySet()) {
			List<StartAreasPayload.Home> homes = new ArrayList<>();
			for (Map.Entry<String, BlockPos> e : state.homesIn(dim).entrySet()) {
				homes.add(new StartAreasPayload.Home(state.playerName(e.getKey()),
					e.getValue().getX(), e.getValue().getZ()));
			}
			// nach Namen sortiert, auf 1024 Einträge begrenzt gegen zu große Pakete
			homes.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
			// Sorting happens before the cut, so the alphabetically first 1024 names are kept.
			result.add(new StartAreasPayload(dim, radius, homes.size() > 1024 ? homes.subList(0, 1024) : homes));
		}
		return result;
	}

	private static BorderSyncPayload payload(String dim, DimBorder border) {
		return new BorderSyncPayload(dim, BorderSyncPayload.pack(border.toArray()),
			GrenzlandConfig.get().clientBorder);
	}
}
