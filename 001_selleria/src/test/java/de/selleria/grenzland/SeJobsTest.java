/*
 * Checks streamers, the Nether gate and world events through the transcript of a scripted server.
 * Most tests start events by hand with /ereignis starten, and some let the periodic roll pick one.
 * PLAIN is left without its closing brace, so each test appends its own fields and closes the JSON
 * object itself, and has asserts that each given text appears.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Streamers, the Nether gate, the events (each type started from the console). */
class SeJobsTest {
    /** Without community mode players stand in their own start area at once. */
    private static final String PLAIN = "{\"configVersion\": 5, \"startDistanceMax\": 0";

    /**
     * Checks each part in turn, stopping at the first missing one with a message naming it; with
     * no parts it passes.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    @Test
    void streamerIsPlacedListedChangedAndLinkedOnJoin() throws Exception {
        // A bad colour, an invalid name and a second add of Kim are refused, and the add with blau
        // succeeds. The list therefore shows Blau until the change to Rot, with 0 players before
        // Kim joins and 1 after.
        String out = new Start().config(PLAIN + "}").lines("join Boss op",
                "Boss /streamer hinzufuegen Kim lila_x", "Boss /streamer hinzufuegen Ki-m", "Boss /streamer hinzufuegen Kim blau",
                "Boss /streamer hinzufuegen Kim gruen", "Boss /streamer", "Boss /streamer farbe Kim rot", "Boss /streamer tp Kim",
                "join Kim", "Boss /streamer", "Boss /streamer entfernen Kim", "Boss /streamer");
        has(out, "Unbekannte Farbe „lila_x“", "„Ki-m“ ist kein gültiger Minecraft-Name", "Kim ist schon Streamer.",
                "[server] chat: ✦ Neuer Streamer: Kim (Blau) – Startfläche bei", "■ Kim (Blau) – 25 Blöcke Fläche, 0 Spieler, war noch nicht online",
                "Farbe von Kim geändert.", "[Boss] teleport:", "Admin-Rechte (ohne /op) für Kim", "[Kim] teleport:",
                "[Kim] chat: 📖 Du hast das Streamer-Buch bekommen", "■ Kim (Rot) – 25 Blöcke Fläche, 1 Spieler",
                "Kim ist kein Streamer mehr.", "Es gibt noch keine Streamer.");
    }

    @Test
    void netherStaysClosedUntilOpenedThenGivesAChunkStart() throws Exception {
        // A portal block is set at 2 64 2 and Boss is moved onto it. While the Nether is closed,
        // ticks only bring the closed overlay, and the index check requires the Nether teleport to
        // come after the open message.
        String out = new Start().config(PLAIN + "}").lines("join Boss op", "setblock 2 64 2 minecraft:nether_portal",
                "Boss /nether", "Boss tp 2.5 64 2.5", "tick 100", "Boss /nether oeffnen", "tick 100", "Boss /nether in 2");
        has(out, "Nether öffnet am", "[Boss] chat: 🔥 Der Nether öffnet in 5 T", "[server] sidebar: ⏳ 5 T",
                "[Boss] overlay: 🔥 Der Nether ist noch zu", "Der Nether ist jetzt offen!", "Willkommen im Nether!",
                "Boss betritt den Nether: Startfläche Chunk 0 0", "[Boss] chat: 🔥 Der Nether öffnet in 0");
        assertTrue(out.indexOf("in minecraft:the_nether") > out.indexOf("Nether geöffnet."), out);
    }

    @Test
    void periodicRollStartsAnEventForAGroup() throws Exception {
        // The roll needs 2 players, runs every minute with chance 1.0 and can only pick erde. Tick
        // 1200 is 60 s at 20 ticks per second, one interval, so the tally reads erde=1; Alice is
        // refused the groups list and foo is unknown.
        String out = new Start().config(PLAIN + ", \"eventMinPlayers\": 2, \"eventIntervalMinutes\": 1,"
                + " \"eventChance\": 1.0, \"eventWeights\": {\"erde\": 1}}").lines("join Boss op", "join Alice", "tick 20",
                "Alice /ereignis", "Alice /ereignis gruppen", "Boss /ereignis starten foo", "tick 1200", "Boss /ereignis gruppen");
        has(out, "Du bist gerade in einer Gruppe", "gruppen<--[HERE]", "Unbekanntes Ereignis. Möglich:",
                "Ereignis-Prüfung: 1 Gruppe(n)", "Erde für alle! Dank Boss und Alice", "[Boss] chat: Gruppe: Boss und Alice",
                "Bisher: {erde=1}");
    }

    @Test
    void instantEventsReachTheGroup() throws Exception {
        // Five instant types are started one after another, and each must report its start and
        // reach Alice as well as Boss.
        String out = new Start().config(PLAIN + "}").lines("join Boss op", "join Alice", "tick 20",
                "Boss /ereignis starten erde", "Boss /ereignis starten gluecksrad", "Boss /ereignis starten gluecksstunde",
                "Boss /ereignis starten grenzsteinregen", "Boss /ereignis starten sternschnuppen", "tick 100");
        has(out, "Erde für alle! Dank Boss und Alice", "[Alice] chat: ☸ Dein Glücksrad-Timer wurde zurückgesetzt",
                "[Alice] chat: 🍀 Glücksstunde: 20 % Rabatt", "[Alice] title: Grenzsteinregen!", "[Alice] title: Sternschnuppen!",
                "[server] spawn: minecraft:item");
        for (String type : List.of("erde", "gluecksrad", "gluecksstunde", "grenzsteinregen", "sternschnuppen")) {
            has(out, "Ereignis „" + type + "“ gestartet.");
        }
    }

    @Test
    void chestContestAndRaidRunTheirCourse() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Boss op", "join Alice", "tick 20",
                "Boss /ereignis starten schatzkiste", "Boss useon minecraft:chest"));
        // Boss quick-moves all 27 slots of the treasure chest. After the close the chest is gone,
        // so the last useon finds none near Boss.
        for (int slot = 0; slot < 27; slot++) {
            lines.add("Boss click " + slot + " QUICK_MOVE");
        }
        // The contest lasts 1 minute, 1200 ticks; the 120 and 1100 ticks after its start add up to
        // 1220, so it has ended before the last checks. The one-wave raid is cleared by the two
        // kills.
        lines.addAll(List.of("Boss close", "Boss /ereignis starten wettrennen", "setblock 1 64 1 minecraft:oak_log",
                "Boss break 1 64 1", "Boss break 1 62 1", "Boss /ereignis starten raid", "tick 120",
                "kill minecraft:pillager", "kill minecraft:ravager", "tick 1100", "Boss useon minecraft:chest"));
        String out = new Start().config(PLAIN + ", \"eventContestMinutes\": 1, \"eventRaidWaves\": 1}")
                .lines(lines.toArray(String[]::new));
        has(out, "ist eine Schatzkiste aufgetaucht", "[Boss] give: 4x Grenzstein 1x1", "particle: minecraft:poof",
                "no minecraft:chest near Boss", "[Alice] bossbar: Wettrennen:", "Wettrennen vorbei", ": 1. Boss (1)",
                "spawn: minecraft:pillager", "Plünderer-Überfall – Welle 1/1", "Überfall abgewehrt! Boss, Alice",
                "[Alice] give: 12x Emerald");
    }

    @Test
    void monsterWaveComesAtNightAndPaysSurvivors() throws Exception {
        // A second start while a wave is pending is refused. At world time 13000 the wave begins
        // and sleeping is refused, and after 23600 it ends with both players surviving, after
        // which the bed works.
        String out = new Start().config(PLAIN + "}").lines("join Boss op", "join Alice", "setblock 1 64 1 minecraft:red_bed",
                "Boss /ereignis starten monsterwelle", "Boss /ereignis starten monsterwelle", "Boss /ereignis",
                "time set 13000", "tick 420", "Boss useon 1 64 1", "time set 23600", "tick 20", "Boss useon 1 64 1");
        has(out, "wurde eine Monsterwelle ausgelöst", "Das Ereignis „monsterwelle“ ging hier nicht",
                "☠ Eine Monsterwelle steht an", "☠ Die Monsterwelle beginnt!", "[Alice] bossbar: ☠ Monsterwelle",
                "[Boss] overlay: Heute Nacht kommt die Monsterwelle – Schlafen geht nicht!",
                "Die Monsterwelle ist vorbei! 2 Überlebende", "[Boss] sleep: in bed at 1 64 1");
        // (?s) lets . cross newlines, so the regex searches the whole transcript for a spawn of
        // any of the five mob kinds.
        assertTrue(out.matches("(?s).*\\[server] spawn: minecraft:(zombie|skeleton|spider|creeper|witch).*"), out);
    }

    @Test
    void npcAndGoblinNeedTheirMods() throws Exception {
        // Without npcwerkstatt the npc event cannot start. With both mods, a second npc start is
        // refused and the roll, weighted only to npc, falls back to a chest. The goblin stays 10
        // seconds, 200 ticks, well within the final 1220.
        String without = new Start().config(PLAIN + "}").lines("join Boss op", "Boss /ereignis starten npc");
        has(without, "Das Ereignis „npc“ ging hier nicht");
        String out = new Start().config(PLAIN + ", \"eventMinPlayers\": 2, \"eventIntervalMinutes\": 1, \"eventChance\": 1.0,"
                + " \"eventWeights\": {\"npc\": 1}, \"eventGoblinSeconds\": 10}").mod("npcwerkstatt").mod("goblintraders")
                .lines("join Boss op", "join Alice", "Boss /ereignis starten npc", "Boss /ereignis starten npc",
                        "Boss /ereignis starten goblin", "Alice useentity goblintraders:goblin_trader", "tick 1220");
        has(out, "[Alice] chat: <wanda> Hallo Alice!", "ist ein Wanderer mit einer Aufgabe aufgetaucht",
                "Das Ereignis „npc“ ging hier nicht", "Ereignis npc ging nicht – stattdessen Schatzkiste",
                "spawn: goblintraders:goblin_trader", "Ein Goblin-Händler ist bei Boss und Alice aufgetaucht",
                "Der Goblin-Händler ist weitergezogen.", "[Alice] trade: 1 minecraft:cobblestone -> 1 minecraft:emerald (0/16",
                "[Alice] trade: 1 minecraft:emerald -> 1 minecraft:packed_ice (0/6, x0.0)",
                "[Alice] trade: 1 minecraft:emerald -> 1 minecraft:water_bucket (0/4, x0.0)");
        // The run without mods must show no wanderer at all.
        assertFalse(without.contains("Wanderer mit einer Aufgabe"), without);
    }
}
