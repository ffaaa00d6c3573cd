/*
 * Drives a scripted server through Start and checks its text transcript. Each test feeds player
 * lines such as "Alice /shop" or "Alice click 10", console lines without a player name, and tick
 * steps. It then searches the returned output with contains, index and substring checks. A Start
 * built with mod or config runs with those extras, and one Start instance keeps its world between
 * lines calls, so a later call can rejoin a player and see saved state. The count and times
 * helpers count occurrences in the transcript and build repeated command blocks.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Shop, reward bag, guide book, prize wheel, goblin timer, quests and their rewards. */
class ItemQuestJobsTest {
    /**
     * Name-based UUID from the offline-player string, used to build the path of Alice's saved
     * player file under world/playerdata.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    /**
     * Counts non-overlapping occurrences of text in out. The literal is regex-quoted so characters
     * like [ or . match themselves, and limit -1 keeps trailing empty pieces: "abab" split on "b"
     * gives ["a", "a", ""], and 3 − 1 = 2. With the default limit the trailing piece would drop
     * and only 1 would be counted.
     */
    private static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The lines repeated n times. */
    private static List<String> times(int n, String... lines) {
        // Repeats the whole block n times in order, so times(2, "a", "b") gives a, b, a, b; an n
        // of zero or less returns an empty list.
        List<String> all = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Collections.addAll(all, lines);
        }
        return all;
    }

    /**
     * Only the exact version 3.2.0 turns the repair pack on. With no commands the check runs
     * against what Start prints on its own, and for 3.2.1 the word must not appear anywhere in it.
     */
    @Test
    void oracliumRepairPackOnlyForVersion320() throws Exception {
        assertTrue(new Start().mod("oraclium=3.2.0").lines().contains("Reparaturpaket für Oraclium 3.2.0: aktiv"));
        assertFalse(new Start().mod("oraclium=3.2.1").lines().contains("Reparaturpaket"));
    }

    @Test
    void shopSellsStonesConvertsAndSellsTheDailyOfferOnce() throws Exception {
        // Start area 0 blocks: the first tier (-15 %); 3 rows (diamond, emerald), the bottom row converts.
        String out = new Start().lines("join Alice", "Alice hold minecraft:diamond 64", "Alice /shop",
                "Alice click 10", "Alice click 11", "Alice click 12", "Alice click 8", "Alice click 8",
                "Alice click 24", "Alice click 0", "Alice /grenzland shop", "Alice click 1", "Alice inv");
        // Diamond trace: 64 − 9 − 30 leaves 25, short of the 54 the third slot asks, so that buy
        // is refused. The daily offer at 15 leaves 10, which is the Diamond stack in the final
        // inventory line, and the second click on slot 8 that day is refused.
        assertTrue(out.contains("Gekauft: Grenzstein 1x1 für 9 Diamond"), out);
        assertTrue(out.contains("Gekauft: Grenzstein 3x3 für 30 Diamond"), out);
        assertTrue(out.contains("Nicht genug – du brauchst 54× Diamond"), out);
        assertTrue(out.contains("Gekauft: Grenzstein 3x3 für 15 Diamond"), out);
        assertTrue(out.contains("Das Tagesangebot hast du heute schon gekauft"), out);
        assertTrue(out.contains("[Alice] menu: open Grundstücksmarkt"), out);
        assertTrue(out.contains("[Alice] menu: open An wen verkaufst du?"), out);
        assertTrue(out.contains("[Alice] inv: 0=10x Diamond, 1=8x Grenzstein 1x1, 2=1x Grenzstein 3x3"), out);
    }

    @Test
    void discountCommandLowersShopPrices() throws Exception {
        // Bob, without rights, gets the same refusal text as a failed parse, while the console
        // line grants the discount.
        String out = new Start().lines("join Alice", "join Bob", "Bob /grenzland rabatt Alice 50 60",
                "grenzland rabatt Alice 50 60", "Alice hold minecraft:diamond 64", "Alice /shop", "Alice click 12");
        assertTrue(out.contains("[Bob] chat: Incorrect argument for command"), out);
        assertTrue(out.contains("[Alice] chat: 🏷 Du hast 50 % Rabatt im /shop für 60 Minuten!"), out);
        // Slot 12 asked for 54 Diamond in the shop test and costs 27 here, half of that at 50 %.
        assertTrue(out.contains("Gekauft: Grenzstein 5x5 für 27 Diamond"), out);
    }

    @Test
    void rewardBagGivesTheChosenItemAndIsKeptWhenClosed() throws Exception {
        String out = new Start().lines("join Alice", "Alice hold grenzland:belohnungsbeutel 2", "Alice use",
                "Alice close", "Alice inv", "Alice use", "Alice click 3", "Alice inv");
        // Closing the choice menu must not use a bag up: right after close the inventory still
        // shows both bags, and the trailing newline proves no second slot follows. After the pick
        // in slot 3, one bag remains and the reward sits in slot 1.
        assertTrue(out.contains("[Alice] menu: open Wähle deine Belohnung"), out);
        assertTrue(out.contains("[Alice] inv: 0=2x Belohnungsbeutel\n"), out);
        assertTrue(out.contains("[Alice] chat: Deine Wahl: "), out);
        assertTrue(out.contains("[Alice] inv: 0=1x Belohnungsbeutel, 1="), out);
    }

    @Test
    void guideBookOnFirstJoinAndByCommand() throws Exception {
        Start start = new Start();
        String out = start.lines("join Alice", "Alice /buch", "Alice hold minecraft:dirt", "Alice /guide",
                "Alice /grenzland buch");
        assertTrue(out.contains("Du hast die Anleitung bekommen"), out);
        // Both /buch and /guide get the same refusal because the player already holds the book
        // from the first join, giving exactly two, while /grenzland buch answers differently.
        assertEquals(2, count(out, "Du hast das Buch schon im Inventar"), out);
        assertTrue(out.contains("[Alice] chat: Hier ist dein Buch."), out);
        // an admin marks the saved copy as outdated: the next join swaps it for the current one
        Path saved = start.run.resolve("world/playerdata/" + ALICE + ".dat");
        // The replacement only works while the file stores key and value with no space after the
        // colon. If the stored text differs, nothing is replaced and the rejoin checks below
        // cannot pass.
        Files.writeString(saved, Files.readString(saved).replace("\"grenzland_guide_version\":6", "\"grenzland_guide_version\":2"));
        out = start.lines("join Alice", "Alice inv");
        assertTrue(out.contains("[Alice] chat: 📖 Dein Anleitungsbuch wurde aktualisiert"), out);
        // The dirt picked up earlier keeps slot 0, so the refreshed book lands in slot 1.
        assertTrue(out.contains("[Alice] inv: 0=1x Dirt, 1=1x Streamer-Server – Anleitung"), out);
        // After the swap, the saved version is written back as 6.
        assertTrue(Files.readString(saved).contains("\"grenzland_guide_version\":6"), Files.readString(saved));
    }

    @Test
    void prizeWheelSpinsOncePerPeriodAndPaysFreeAndPendingSpins() throws Exception {
        // Three spins: the first is the regular one; the next is refused (unless a spin won another spin).
        List<String> lines = new ArrayList<>(List.of("join Alice", "tick 240"));
        // Each attempt opens the wheel, clicks slot 22 and closes. Only the first of the three
        // pays, so later rounds bring the not-ready overlay with the 24-hour wait.
        lines.addAll(times(3, "Alice /gluecksrad", "Alice click 22", "Alice close"));
        // The console grants a free spin, and Alice spins but leaves without closing, so the
        // payout has to wait for the rejoin.
        lines.addAll(List.of("grenzland gluecksrad Alice", "Alice /gluecksrad", "Alice click 22", "Alice leave", "join Alice"));
        String out = new Start().lines(lines.toArray(String[]::new));
        assertTrue(out.contains("Das Glücksrad ist bereit – du kannst wieder drehen! [Jetzt drehen]"), out);
        assertTrue(out.contains("[Alice] chat: ☸ Glücksrad – dein Gewinn: "), out);
        assertTrue(out.contains("[Alice] overlay: Das Rad ist noch nicht bereit."), out);
        assertTrue(out.contains("Nächstes Drehen in 24 Std. 0 Min."), out);
        assertTrue(out.contains("Du hast eine Freidrehung am Glücksrad bekommen!"), out);
        // The free spin cut short by leaving is paid on the next join.
        assertTrue(out.substring(out.lastIndexOf("Alice hat das Spiel betreten")).contains("dein Gewinn"), out);
    }

    @Test
    void goblinFromTheWheelCarriesTheCountdownOnlyWithTheMod() throws Exception {
        // 200 free spins, closed at once (paid at once): the goblin field (1 in 20) comes up.
        List<String> lines = new ArrayList<>(List.of("join Alice"));
        // At the stated 1 in 20, 200 independent draws all miss the goblin field with probability
        // 0.95^200, about 3.5 in 100 000.
        lines.addAll(times(200, "grenzland gluecksrad Alice", "Alice /gluecksrad", "Alice click 22", "Alice close"));
        lines.add("tick 20");
        // The same command list runs twice, once with goblintraders and once on a fresh Start
        // without it, so only the mod differs.
        String with = new Start().mod("goblintraders").lines(lines.toArray(String[]::new));
        assertTrue(with.contains("dein Gewinn: Ein Goblin-Händler besucht dich"), "no goblin");
        assertTrue(with.contains("[server] display: \"██████████ | noch ~20 min\""), "no countdown");
        String without = new Start().lines(lines.toArray(String[]::new));
        // Without the mod the goblin prize is replaced by a bag, and no display line may appear at
        // all, whereas with it a countdown shows after tick 20.
        assertTrue(without.contains("(statt Goblin-Händler)"), "no bag");
        assertFalse(without.contains("display:"), "countdown without the mod");
    }

    @Test
    void grantedQuestPaysAStone() throws Exception {
        // Buying one stone from slot 10 is enough to grant quest 1, and its reward message follows
        // within the 10 ticks.
        String out = new Start().lines("join Alice", "Alice hold minecraft:diamond 64", "Alice /shop", "Alice click 10",
                "tick 10");
        assertTrue(out.contains("[Alice] advancement: grenzland:quests/grenzhandel"), out);
        assertTrue(out.contains("Aufgabe 1 geschafft: ein Grenzstein und ein Beutel für dich!"), out);
    }

    @Test
    void levelRewardsPayOnlyNewHighestLevels() throws Exception {
        // Trace with levelUpOnlyNewHighest: xp 5 reaches level 5 and pays 5 stones, and −2 drops
        // to level 3. Then +3 climbs to 6, and since levels 4 and 5 were reached before, only
        // level 6 is new, paying 1.
        String out = new Start().config("{\"configVersion\": 5, \"levelUpOnlyNewHighest\": true}").lines("join Alice",
                "tick 10", "Alice xp 5", "tick 10", "Alice xp -2", "tick 10", "Alice xp 3", "tick 10");
        assertTrue(out.contains("Level 5 erreicht: 5 Grenzstein(e) für dich!"), out);
        assertTrue(out.contains("Level 6 erreicht: 1 Grenzstein(e) für dich!"), out);
    }

    @Test
    void statQuestCountsOnlyTheGainSinceItsFirstCheck() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alice"));
        // One pass is 32 setblock-and-break pairs on the same spot, 64 lines, and the same list is
        // added twice so both passes match.
        List<String> logs = times(32, "setblock 1 64 1 minecraft:oak_log", "Alice break 1 64 1");
        lines.addAll(logs);
        // The chat line is a marker: the transcript is split at its index so the first pass can be
        // checked on its own.
        lines.addAll(List.of("tick 20", "Alice say zweiter-durchgang"));
        lines.addAll(logs);
        lines.addAll(List.of("tick 20", "Alice stat minecraft:used minecraft:bread 6", "tick 20", "Alice say kartoffeln",
                "Alice stat minecraft:used minecraft:baked_potato 4", "tick 20"));
        String out = new Start().lines(lines.toArray(String[]::new));
        // The first 32 logs alone must not award holzfaeller, and the second 32 must.
        int second = out.indexOf("zweiter-durchgang");
        assertFalse(out.substring(0, second).contains("quests/holzfaeller"), out);
        assertTrue(out.substring(second).contains("[Alice] advancement: grenzland:quests/holzfaeller"), out);
        // brotzeit sums the foods eaten: 6 bread are not enough, 4 baked potatoes more are
        assertTrue(out.indexOf("[Alice] advancement: grenzland:quests/brotzeit") > out.indexOf("kartoffeln"), out);
    }

    @Test
    void restartRevokesQuestsAndResetsCounts() throws Exception {
        // Before the restart, Alice opens one chest and gains 10 levels. Bob's attempt is refused,
        // the console one reports one quest reset, and status then shows 0 of 15 quests and 0
        // chests.
        String out = new Start().lines("join Alice", "join Bob", "Alice loot 3 64 3", "Alice xp 10", "tick 20",
                "Bob /grenzland neustart Alice", "grenzland neustart Alice", "Alice /grenzland status");
        assertTrue(out.contains("[Bob] chat: Incorrect argument for command"), out);
        assertTrue(out.contains("Alice fängt neu an: 1 Aufgabe(n) zurückgesetzt."), out);
        assertTrue(out.contains("Aufgaben: 0 von 15"), out);
        assertTrue(out.contains("[Alice] chat: Geöffnete Truhen: 0"), out);
    }

    @Test
    void lootChestsPayStonesOncePerTickWithTiers() throws Exception {
        // Chests at x 3 to 8 are six distinct positions, each followed by a tick. The second loot
        // at x 3, the archaeology table at x 9 and the Nether chest add none, so the count stays 6
        // and no chest 7 is announced, while the Nether chest still grants its secret quest.
        List<String> lines = new ArrayList<>(List.of("join Alice", "Alice loot 3 64 3", "Alice loot 4 64 3", "tick"));
        for (int x = 5; x < 9; x++) {
            lines.addAll(List.of("Alice loot " + x + " 64 3", "tick"));
        }
        lines.addAll(List.of("Alice loot 3 64 3", "Alice loot 9 64 3 archaeology/desert_pyramid", "tick",
                "Alice tp 0 64 0 nether", "Alice loot 1 64 1", "tick", "Alice /grenzland status"));
        String out = new Start().lines(lines.toArray(String[]::new));
        assertTrue(out.contains("Truhe Nr. 4 geöffnet: ein Grenzstein 1×1 für dich!"), out);
        assertTrue(out.contains("Truhe Nr. 5 geöffnet: ein Grenzstein 3×3 für dich!"), out);
        assertTrue(out.contains("Truhe Nr. 6 geöffnet"), out);
        assertFalse(out.contains("Truhe Nr. 7"), out);
        assertTrue(out.contains("[Alice] advancement: grenzland:quests/secret_nether_chest"), out);
        assertTrue(out.contains("[Alice] chat: Geöffnete Truhen: 6"), out);
    }
}
