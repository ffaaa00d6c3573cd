/*
 * Drives the server-admin features through scripted runs of Start. Each test passes script lines
 * (joins, chat commands, menu clicks, ticks, console commands) to Start.lines and asserts on the
 * returned transcript, where each event appears as a bracketed source, a kind and its text. Some
 * tests also prepare, inspect or edit files under start.run, the run directory, around the script.
 * ADMIN names Boss as the server admin, and most cases check that his protections hold. count
 * tallies repeated messages, so a test can require an event exactly once or twice rather than
 * merely present.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/** Log cleanup, bans, land reset, player forget, End opening, menu pack, admins, requests, books. */
class AdminJobsTest {
    /**
     * Config shared by most tests: startDistanceMax 0, so a first join skips the streamer choice
     * (as BorderJobsTest asserts for the same setting), and Boss in serverAdmins, which is what
     * shields him from the bans and resets below.
     */
    private static final String ADMIN = "{\"configVersion\": 5, \"startDistanceMax\": 0, \"serverAdmins\": [\"Boss\"]}";

    /**
     * Counts non-overlapping occurrences of part. The quoted pattern keeps characters such as '['
     * literal, and limit -1 keeps trailing empty pieces: 'a,b,a' split on 'a' gives three pieces,
     * so the count is 2. Without -1, a match at the very end would be lost.
     */
    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void oldLogsAreDeletedAtStart() throws Exception {
        Start start = new Start();
        // The logs are put in place before the first lines call, since the test expects the
        // cleanup at start to find them.
        Path logs = Files.createDirectories(start.run.resolve("logs"));
        // Five files cover the cases. Two old archives must go. latest.log and debug.log must stay
        // even though they are backdated too. new.log.gz stays because the continue leaves its
        // fresh timestamp alone.
        for (String name : new String[] {"old.log.gz", "old.log", "latest.log", "debug.log", "new.log.gz"}) {
            Files.writeString(logs.resolve(name), "x");
            if (name.startsWith("new")) continue;
            // Forty days is well past the 30-day limit named in the report, so the expected count
            // of 2 depends only on which names are spared.
            Files.setLastModifiedTime(logs.resolve(name), FileTime.from(Instant.now().minus(Duration.ofDays(40))));
        }
        String out = start.lines("wait 2000");
        assertTrue(out.contains("2 alte Server-Protokolle gelöscht (älter als 30 Tage)"), out);
        assertFalse(Files.exists(logs.resolve("old.log.gz")) || Files.exists(logs.resolve("old.log")));
        assertTrue(Files.exists(logs.resolve("latest.log")) && Files.exists(logs.resolve("debug.log"))
                && Files.exists(logs.resolve("new.log.gz")));
    }

    @Test
    void banWritesTheListTakesAChatReasonAndSparesServerAdmins() throws Exception {
        Start start = new Start().config(ADMIN);
        // Boss first tries to ban himself, then bans Alice for one hour, and her rejoin checks the
        // second kick text. Both terminal runs on Eve use the same three menu clicks: the first
        // ends with 'abbrechen' in chat and cancels, the second takes the chat line as the ban
        // reason. The final console ban targets Boss, who must still be able to join afterwards.
        String out = start.lines("join Boss", "join Alice", "join Eve", "Boss /ban Boss 1h x", "Boss /ban Alice 1h Griefer",
                "join Alice", "Boss /terminal Eve", "Boss click 48", "Boss click 19", "Boss click 25", "Boss say abbrechen",
                "Boss /terminal Eve", "Boss click 48", "Boss click 19", "Boss click 25", "Boss say Hat gespammt", "tick 1",
                "ban Boss 1h x", "join Boss");
        assertTrue(out.contains("[Boss] chat: Du kannst dich nicht selbst bannen."), out);
        assertTrue(out.contains("[Alice] kick: Du wurdest vom Server gebannt.\n\nDauer: 1 Stunde"), out);
        assertTrue(out.contains("[Alice] kick: Du wurdest von diesem Server gesperrt."), out);
        assertTrue(out.contains("[Boss] chat: Bannen abgebrochen."), out);
        assertTrue(out.contains("Eve wurde gebannt: 30 Minuten"), out);
        assertTrue(out.contains("Bann für den Server-Admin Boss ignoriert"), out);
        // Boss must join twice: once at the start and once after the console ban, which shows the
        // ban on a server admin was ignored.
        assertEquals(2, count(out, "[server] chat: Boss hat das Spiel betreten"), out);
        // The ban list is read from disk. Both reasons, one given in the command and one typed in
        // chat, must be written with an expiry, and Boss must never appear in it.
        String list = Files.readString(start.run.resolve("banned-players.json"));
        assertTrue(list.contains("\"reason\": \"Griefer\"") && list.contains("\"reason\": \"Hat gespammt\"")
                && list.contains("\"expires\"") && !list.contains("\"name\": \"Boss\""), list);
    }

    @Test
    void banOfASelectionThatHoldsTheAdminBansNobody() throws Exception {
        // @a selects Eve and Boss together. Because the selection holds the admin, the whole
        // command is refused and Eve must not be kicked either.
        String out = new Start().config(ADMIN).lines("join Eve", "join Boss", "Boss /ban @a 1h x");
        assertTrue(out.contains("[Boss] chat: Du kannst dich nicht selbst bannen."), out);
        assertFalse(out.contains("[Eve] kick"), out);
    }

    @Test
    void landResetLocksThePlayersColumns() throws Exception {
        // Kim gets admin rights but still may not reset the server admin's land. The reset for
        // Alice runs twice. Without 'bestaetigen' it only previews the count. With it, the 25
        // columns of her 5×5 start area are locked again and she is told.
        String out = new Start().config(ADMIN).lines("join Alice", "join Boss", "join Kim", "Boss /admin Kim", "tick 1",
                "Kim /grenzland flaeche-zuruecksetzen Boss", "Boss /grenzland flaeche-zuruecksetzen Niemand",
                "Boss /grenzland flaeche-zuruecksetzen Alice", "Boss /grenzland flaeche-zuruecksetzen Alice bestaetigen");
        assertTrue(out.contains("[Kim] chat: Boss ist Server-Admin – das kann nur er selbst."), out);
        assertTrue(out.contains("[Boss] chat: Spieler Niemand ist hier nicht bekannt."), out);
        assertTrue(out.contains("[Boss] chat: Fläche von Alice zurücksetzen: 25 Blöcke werden wieder gesperrt."), out);
        assertTrue(out.contains("[Alice] chat: Ein Admin hat deine Fläche zurückgesetzt"), out);
        assertTrue(out.contains("[Boss] chat: Fläche von Alice zurückgesetzt: 25 Blöcke gesperrt."), out);
    }

    @Test
    void playerForgetKicksWaitsAndMovesTheFiles() throws Exception {
        Start start = new Start().config(ADMIN);
        // Alice gets a preview and then a confirmed delete, which kicks her. Bob gets the
        // confirmed form straight away while online and must be refused with nothing deleted. The
        // 61 ticks at the end give the delete room to finish, since the report of moved files is
        // expected only after the kick and a wait.
        String out = start.lines("join Alice", "join Bob", "join Boss", "tick 1", "Boss /grenzland spieler-loeschen Alice",
                "Boss /grenzland spieler-loeschen Alice bestaetigen", "Boss /grenzland spieler-loeschen Bob bestaetigen",
                "join Bob", "tick 61");
        assertTrue(out.contains("[Boss] chat: Spieler Alice (10920508-d5d8-3eed-93d2-92f193afe7d7) löschen: 25 Blöcke Land"), out);
        assertTrue(out.contains("[Alice] kick: Deine Spielerdaten auf diesem Server wurden von einem Admin gelöscht."), out);
        assertTrue(out.contains("[Boss] chat: Alice gelöscht: 25 Blöcke Land gesperrt, Grenzland-Daten entfernt, 2 Spielerdateien"), out);
        assertTrue(out.contains("[Boss] chat: Bob ist noch online – nichts gelöscht."), out);
        // Deleted data lands in a subfolder of grenzland-geloescht, and the test takes its first
        // entry, so exactly this one deletion is expected there. The stats and playerdata files
        // carry the player id from the confirmation message in their names; the mod's own data
        // goes to grenzland.json.
        try (var folders = Files.list(start.run.resolve("grenzland-geloescht"))) {
            Path folder = folders.findFirst().orElseThrow();
            assertTrue(Files.exists(folder.resolve("stats-10920508-d5d8-3eed-93d2-92f193afe7d7.json")));
            assertTrue(Files.exists(folder.resolve("playerdata-10920508-d5d8-3eed-93d2-92f193afe7d7.dat")));
            assertTrue(Files.exists(folder.resolve("grenzland.json")));
        }
    }

    @Test
    void dragonDeathOpensTheEndOnceAndItsBorderGoes() throws Exception {
        Start start = new Start().config(ADMIN);
        // Alice first stands inside her End border, then steps to 300,300 and is pushed back with
        // a warning. After the dragon is spawned and killed, the same step is allowed. The end
        // stone at 300 63 300 can then be broken, showing the End has no border left.
        String out = start.lines("join Alice", "Alice tp 0 64 0 end", "tick 1", "Alice tp 300 64 300 end", "tick 1",
                "spawn minecraft:ender_dragon 0 70 0 end", "kill minecraft:ender_dragon",
                "Alice tp 300 64 300 end", "tick 20", "Alice break 300 63 300", "Alice tp 0 64 0 overworld");
        assertTrue(out.contains("[server] chat: 🐉 Der Enderdrache ist besiegt! Herzlichen Glückwunsch an Alice!"), out);
        assertTrue(out.contains("[Alice] chat: 🎁 Für dich als Dank: 24 Stunden 60 % Rabatt"), out);
        assertTrue(out.contains("[Alice] give: 1x Danke!"), out);
        assertTrue(out.contains("[server] spawn: minecraft:firework_rocket"), out);
        // Exactly one border warning: it comes from the trip before the kill, and the repeated
        // trip after the kill must produce none.
        assertEquals(1, count(out, "[Alice] overlay: Hier ist die Grenze"), out);
        assertTrue(out.contains("[Alice] break: Block{minecraft:end_stone} at 300 63 300"), out);
        // the mod's own "open" entry is gone (an admin edited it out): the kill kept in the world opens it silently
        Path state = start.run.resolve("world/data/grenzland_state.json");
        JsonObject saved = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
        // Only open_dimensions is dropped and the rest of the saved state is written back
        // unchanged, so the next run must rebuild the open End from the kill recorded in the
        // world.
        saved.remove("open_dimensions");
        Files.writeString(state, saved.toString());
        // The second lines call runs against the edited file. The new kill must open the End with
        // only the quiet console line, with no celebration and no border warning.
        String again = start.lines("join Alice", "tick 100", "spawn minecraft:ender_dragon 0 70 0 end",
                "kill minecraft:ender_dragon", "Alice tp 300 64 300 end", "tick 1");
        assertTrue(again.contains("Das End ist jetzt ohne Grenze (Drache war schon früher besiegt, ohne Feier)"), again);
        assertFalse(again.contains("Der Enderdrache ist besiegt") || again.contains("Hier ist die Grenze"), again);
    }

    @Test
    void menuPackAnswerSwitchesTheMenuIcons() throws Exception {
        // webUrl sets the download base, so the offered pack URL is that base plus
        // downloads/grenzland_menu_icons.zip.
        String out = new Start().config("{\"configVersion\": 5, \"startDistanceMax\": 0, \"webUrl\": \"http://127.0.0.1:1/\"}")
                .lines("join Alice", "Alice /rechte", "Alice close", "Alice pack SUCCESSFULLY_LOADED", "Alice /rechte",
                        "Alice close", "Alice pack DECLINED", "Alice /rechte");
        // Each pack answer is logged with 'answered resource pack', so the transcript splits into
        // three phases: before any answer, after SUCCESSFULLY_LOADED and after DECLINED. Only the
        // middle phase may show menu items with grenzland:gui models.
        String[] parts = out.split("answered resource pack");
        assertTrue(parts[0].contains("[Alice] packet: resource pack") && parts[0].contains("http://127.0.0.1:1/downloads/grenzland_menu_icons.zip"), out);
        assertFalse(parts[0].contains("model grenzland:gui/"), out);
        assertTrue(parts[1].contains("model grenzland:gui/close"), out);
        assertFalse(parts[2].contains("model grenzland:gui/"), out);
    }

    @Test
    void adminGrantsListsAndRemovesLevelThree() throws Exception {
        // Ola joins as op, which makes him a level-4 server admin that /admin cannot remove. Kim's
        // own '/admin liste', and his '/antrag' after removal, both fail with the command parser's
        // '<--[HERE]' marker: at those points the command is not open to him.
        String out = new Start().config(ADMIN).lines("join Boss", "join Kim", "join Ola op", "Boss /admin Kim",
                "Boss /admin liste", "Kim /admin liste", "Boss /admin entfernen Ola", "Boss /admin entfernen Kim", "Kim /antrag x");
        assertTrue(out.contains("[Boss] chat: Kim hat jetzt Streamer-Rechte (alles außer /op)."), out);
        assertTrue(out.contains("[Kim] give: 1x Streamer-Buch"), out);
        assertTrue(out.contains("[Boss] chat:   Kim: Admin/Streamer (Stufe 3, ohne /op) – per /admin"), out);
        assertTrue(out.contains("[Kim] chat: admin liste<--[HERE]"), out);
        assertTrue(out.contains("[Boss] chat: Ola ist Server-Admin (Stufe 4) – das geht nur über die Konsole mit deop."), out);
        assertTrue(out.contains("[Boss] chat: Kim hat keine Admin-Rechte mehr."), out);
        assertTrue(out.contains("[Kim] chat: antrag x<--[HERE]"), out);
    }

    @Test
    void requestsReachTheServerAdmin() throws Exception {
        // Boss is online for request 1 and offline for request 2, which changes Kim's confirmation
        // text; on his return he is told of both open requests. Marking number 1 done twice checks
        // that a finished request is not found again.
        String out = new Start().config(ADMIN).lines("join Boss", "join Kim", "Boss /admin Kim",
                "Kim /antrag Bitte Spawn schützen", "Boss leave", "Kim /antrag Noch was", "join Boss",
                "Boss /antraege erledigt 1", "Boss /antraege erledigt 1", "Boss /antraege");
        assertTrue(out.contains("Antrag Nr. 1 von Kim") && out.contains("Bitte Spawn schützen  [Erledigt]  [Antworten]"), out);
        assertTrue(out.contains("[Kim] chat: 📨 Dein Antrag Nr. 1 ist beim Server-Admin angekommen."), out);
        assertTrue(out.contains("[Kim] chat: 📨 Dein Antrag Nr. 2 ist beim Server-Admin – er sieht ihn, sobald er online kommt."), out);
        assertTrue(out.contains("[Boss] chat: 📨 Es gibt 2 offene Anträge von Streamern. [Anzeigen]"), out);
        assertTrue(out.contains("[Boss] chat: Antrag Nr. 1 ist erledigt."), out);
        assertTrue(out.contains("[Boss] chat: Antrag Nr. 1 gibt es nicht oder er ist schon erledigt."), out);
        // The text after the last refusal is the final listing. It must still hold request 2 and
        // no longer hold request 1.
        String listed = out.substring(out.lastIndexOf("schon erledigt."));
        assertTrue(listed.contains("Antrag Nr. 2") && !listed.contains("Antrag Nr. 1"), listed);
    }

    @Test
    void modBooksStayInTheInventory() throws Exception {
        // Boss asks for both books, uses one on a lectern, drops one and moves one through the
        // chest menu clicks. The lectern only reports that the book stays in the inventory. Two
        // dissolve overlays are expected, chest slot 0 stays empty, and at the end only the
        // streamer book is left.
        String out = new Start().config(ADMIN).lines("join Boss", "Boss /buch streamer", "Boss /buch admin",
                "setblock 5 64 5 minecraft:lectern", "Boss useon 5 64 5", "Boss drop", "setblock 3 64 3 minecraft:chest",
                "Boss useon 3 64 3", "Boss click 55", "Boss click 0", "tick 1", "Boss close", "Boss inv");
        assertTrue(out.contains("[Boss] give: 1x Admin-Befehle"), out);
        assertTrue(out.contains("[Boss] chat: 📖 Du hast das Streamer-Buch bekommen"), out);
        assertTrue(out.contains("[Boss] chat: Das Buch hast du schon im Inventar."), out);
        assertTrue(out.contains("[Boss] overlay: 📖 Dieses Buch bleibt in deinem Inventar"), out);
        assertTrue(out.contains("[Boss] menu: slots 0=empty"), out);
        assertEquals(2, count(out, "[Boss] overlay: 📖 Das Buch hat sich aufgelöst"), out);
        String inv = out.substring(out.lastIndexOf("[Boss] inv:"));
        assertTrue(inv.contains("Streamer-Buch") && !inv.contains("Anleitung") && !inv.contains("Admin-Befehle"), inv);
    }
}
