/*
 * Holds the fixed, ordered list of server commands, each tagged with the permission group it is
 * shown to. Every entry is built through a helper that derives a pre-typed suggestion from the
 * usage syntax. Callers read the ALL list and filter each entry through visible, passing whether
 * the viewer has admin rights and whether the viewer is the server admin. The list is built once
 * with List.of and the class cannot be instantiated, so the catalog never changes at runtime.
 */
package de.selleria.borderlandse;

import java.util.List;

/**
 * The complete command catalog of the server, for /befehl and the command book. One entry per command,
 * each with the permission group it is shown to: ALL (everyone), STREAMER (streamers and admin) and
 * ADMIN (only the server admin).
 */
public final class CommandCatalog {

	/**
	 * Private so the class stays a pure holder of static data and helpers.
	 */
	private CommandCatalog() {
	}

	/** Permission group of a command. Widening order: ALL < STREAMER < ADMIN. */
	public enum Who {
		/**
		 * The title string is the display heading for the group; visible shows this constant to
		 * every viewer, whatever the two flags say.
		 */
		ALLE("Für alle"),
		STREAMER("Streamer & Admins"),
		ADMIN("Nur Server-Admin");

		/**
		 * Human-readable group heading, set once per constant through the constructor.
		 */
		public final String title;

		Who(String title) {
			this.title = title;
		}
	}

	/**
	 * One command.
	 *
	 * @param who     who may run it (for display)
	 * @param usage   syntax, what you read
	 * @param suggest text that gets pre-typed in (the part before the first placeholder)
	 * @param text    one-line description
	 * @param mod     provider: Grenzland, NPC-Werkstatt, ...
	 */
	public record Entry(Who who, String usage, String suggest, String text, String mod) {
	}

	/** Builds an entry and derives the suggestion from the usage string. */
	private static Entry e(Who who, String usage, String text, String mod) {
		// The regex removes optional whitespace plus the first '<' or '[' and everything after it.
		// For example, "/ban <Spieler> <Dauer> [Grund]" becomes "/ban", and "/verkaufen
		// [Name|markt|server]" becomes "/verkaufen". "/op <Name>  /deop <Name>" becomes just
		// "/op", because everything after the first placeholder goes.
		String suggest = usage.replaceAll("\\s*[<\\[].*$", "");
		// If nothing was cut, the usage has no placeholder and is suggested as is, e.g. "/markt".
		// Otherwise a trailing space is added so the cursor is ready for the argument, e.g.
		// "/grenzland give <1-4>" gives "/grenzland give ".
		return new Entry(who, usage, suggest.equals(usage) ? suggest : suggest + " ", text, mod);
	}

	/** Everything, for everyone allowed to see it. */
	public static final List<Entry> ALL = List.of(
			e(Who.ALLE, "/befehl", "Diese Liste: alle Befehle des Servers", "Server"),
			e(Who.ALLE, "/buch", "Erklär-Buch (verschwindet, wenn du es wegwirfst oder in eine Kiste legst)", "Borderland SE"),
			e(Who.ALLE, "/shop", "Grenzsteine kaufen, kombinieren, zerlegen; Grundstücke kaufen und verkaufen", "Borderland SE"),
			e(Who.ALLE, "/gluecksrad", "Glücksrad – alle 24 Stunden einmal drehen", "Borderland SE"),
			e(Who.ALLE, "/streamer", "Alle Streamer mit Farbe, Fläche und Spielern", "Server"),
			e(Who.ALLE, "/nether", "Wann der Nether öffnet", "Server"),
			e(Who.ALLE, "/ereignis", "Nächste Ereignis-Prüfung und ob deine Gruppe zählt", "Server"),
			e(Who.ALLE, "/rechte", "Rechte deiner Flächen: offen, gesperrt oder gemischt", "Borderland SE"),
			e(Who.ALLE, "/terminal [Spieler]", "Rechte für einzelne Spieler, Vertraute", "Borderland SE"),
			e(Who.ALLE, "/verkaufen [Name|markt|server]", "Grundstück an einen Spieler, an alle oder an den Server verkaufen", "Borderland SE"),
			e(Who.ALLE, "/markt", "Grundstücksmarkt: Land von anderen kaufen", "Borderland SE"),
			e(Who.ALLE, "/angebote", "Deine offenen Grundstücks-Angebote", "Borderland SE"),
			e(Who.ALLE, "/angebot <Nr>", "Ein Angebot ansehen, kaufen oder ablehnen", "Borderland SE"),
			e(Who.ALLE, "/grundstueck", "Angefangenen Verkauf fortsetzen", "Borderland SE"),
			e(Who.ALLE, "/live [an|aus]", "Deinen Namen auf der Live-Karte (karte.example) zeigen oder verstecken", "Borderland SE"),
			e(Who.ALLE, "/grenzland status", "Deine Fläche, Aufgaben und Partner", "Borderland SE"),
			e(Who.ALLE, "/npcw status", "Deine laufende NPC-Aufgabe", "NPC-Werkstatt"),
			e(Who.ALLE, "/trampelpfade info", "Wie Trampelpfade entstehen", "Trampelpfade"),
			e(Who.STREAMER, "/antrag <Text>", "Anfrage an den Server-Admin, z. B. /antrag Kim zum Admin machen bitte", "Server"),
			e(Who.STREAMER, "/buch streamer", "Das Streamer-Buch mit den wichtigsten Befehlen", "Server"),
			e(Who.STREAMER, "/terminal <Spieler>", "Admin-Teil: Teleport, Kick, Bann mit Dauer und Grund, Entbannen", "Borderland SE"),
			e(Who.STREAMER, "/ban <Spieler> <Dauer> [Grund]", "Bann mit Dauer (z. B. 1h, 2d, 1w)", "Borderland SE"),
			e(Who.STREAMER, "/rechte <Spieler>", "Die Flächen-Rechte eines anderen Spielers einstellen", "Borderland SE"),
			e(Who.STREAMER, "/grenzland gluecksrad <Spieler>", "Eine Gratis-Drehung am Glücksrad schenken", "Borderland SE"),
			e(Who.STREAMER, "/grenzland rabatt <Spieler> <Prozent> <Minuten>", "Shop-Rabatt schenken", "Borderland SE"),
			e(Who.STREAMER, "/grenzland give <1-4>", "Grenzstein 1x1, 3x3, 5x5 oder Linie nehmen", "Borderland SE"),
			e(Who.STREAMER, "/grenzland beutel", "Belohnungsbeutel nehmen", "Borderland SE"),
			e(Who.STREAMER, "/grenzland unlock <Radius>", "Fläche um dich sofort freischalten", "Borderland SE"),
			e(Who.STREAMER, "/grenzland neustart [Spieler]", "Aufgaben eines Spielers zurücksetzen", "Borderland SE"),
			e(Who.STREAMER, "/grenzland flaeche-zuruecksetzen <Spieler>", "Fläche zurücksetzen (Spieler wählt neu)", "Borderland SE"),
			e(Who.STREAMER, "/grenzland spieler-loeschen <Spieler>", "Spieler komplett löschen (mit Sicherung)", "Borderland SE"),
			e(Who.STREAMER, "/grenzland web [senden]", "Verbindung zur Live-Karte prüfen / sofort senden", "Borderland SE"),
			e(Who.STREAMER, "/grenzland reload", "Einstellungen (config/borderland_se.json) neu laden", "Borderland SE"),
			e(Who.STREAMER, "/npcw reload", "NPC-Dateien neu laden und prüfen", "NPC-Werkstatt"),
			e(Who.STREAMER, "/npcw editor [NPC]", "NPC-Editor im Spiel (mit NPC-Werkstatt im Client)", "NPC-Werkstatt"),
			e(Who.STREAMER, "/npcw dialog <NPC> <Dialog> [Spieler]", "Ein NPC-Gespräch starten", "NPC-Werkstatt"),
			e(Who.STREAMER, "/npcw platzieren <NPC> <Dialog>", "Einen NPC fest aufstellen", "NPC-Werkstatt"),
			e(Who.STREAMER, "/trampelpfade reload", "Trampelpfad-Einstellungen neu laden", "Trampelpfade"),
			e(Who.ADMIN, "/admin <Name>", "Streamer-Rechte geben: alles außer /op", "Server"),
			e(Who.ADMIN, "/admin entfernen <Name>", "Diese Rechte wieder wegnehmen", "Server"),
			e(Who.ADMIN, "/admin liste", "Wer hat welche Rechte?", "Server"),
			e(Who.ADMIN, "/antraege", "Offene Anträge der Streamer", "Server"),
			e(Who.ADMIN, "/antraege erledigt <Nr>", "Antrag als erledigt markieren", "Server"),
			e(Who.ADMIN, "/streamer hinzufuegen <Name> [Farbe]", "Neuer Streamer mit eigener 5x5-Fläche (ca. 1500 Blöcke von den anderen)", "Server"),
			e(Who.ADMIN, "/streamer farbe <Name> <Farbe>", "Farbe eines Streamers ändern", "Server"),
			e(Who.ADMIN, "/streamer entfernen <Name>", "Streamer austragen (Land bleibt)", "Server"),
			e(Who.ADMIN, "/streamer tp <Name>", "Zur Fläche eines Streamers", "Server"),
			e(Who.ADMIN, "/ereignis starten <Typ>", "Ein Ereignis bei dir auslösen (zum Testen)", "Server"),
			e(Who.ADMIN, "/nether oeffnen", "Nether sofort öffnen", "Server"),
			e(Who.ADMIN, "/nether in <Stunden>", "Öffnungszeit neu setzen", "Server"),
			e(Who.ADMIN, "/buch admin", "Dieses Befehlsbuch noch einmal", "Server"),
			e(Who.ADMIN, "/op <Name>  /deop <Name>", "Volle Rechte geben/nehmen – kann nur der Server-Admin", "Minecraft")
	);

	/**
	 * May the entry be shown to someone with these credentials?
	 *
	 * @param admin whether the viewer has admin rights
	 * @param owner whether the viewer is the server admin
	 */
	public static boolean visible(Entry entry, boolean admin, boolean owner) {
		// A switch expression over the enum must cover every constant, so adding a Who value
		// without a case here fails to compile.
		return switch (entry.who()) {
			case ALLE -> true;
			// Either flag is enough, so the server admin sees streamer entries even when the admin
			// flag is false.
			case STREAMER -> admin || owner;
			// The admin flag alone never reveals these entries.
			case ADMIN -> owner; // only the server admin
		};
	}
}
