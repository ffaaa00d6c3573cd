/*
 * Tests the border itself through Start script runs: how a first join picks a start area, with or
 * without the streamer and distance choice; how a player leaving the unlocked columns is pushed
 * back; what locked columns refuse; how border stones unlock and merge land; and what is sent to
 * clients and drawn as particles. Most cases use SOLO, so the start area is a 5×5 square of
 * columns around where the player stands. Some read packets from the transcript or edit the saved
 * state file between two lines calls.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selleria.grenzland.network.BorderSyncPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Start choice and start areas, push-back, locked columns, border stones, sync, visuals. */
class BorderJobsTest {
    /** Community mode off: a first join starts where the player stands. */
    private static final String SOLO = "{\"configVersion\": 5, \"startDistanceMax\": 0}";

    /**
     * Counts occurrences with the text taken literally. The -1 limit keeps a trailing empty piece,
     * so a match at the very end still counts.
     */
    private static int count(String out, String text) {
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void communityJoinChoosesStreamerAndDistanceThenPlaces() throws Exception {
        // With no config the community mode is on, so after the wait the join offers the streamers
        // in chat and in a menu; Kim, added by console with 'blau', shows as blue wool in slot 9.
        // The first click picks Kim and the second picks the distance. After the ticks, Alice is
        // placed 150 blocks from Kim, belongs to him and has a 25-column start area.
        String out = new Start().lines("streamer hinzufuegen Kim blau", "join Alice", "tick 45",
                "Alice click 9", "Alice click 11", "tick 20", "Alice /grenzland status");
        assertTrue(out.contains("[Alice] chat: [Kim]  [Kein Streamer]"), out);
        assertTrue(out.contains("[Alice] menu: open Zu welchem Streamer?"), out);
        assertTrue(out.contains(" 9=1x Kim (minecraft:blue_wool)"), out);
        assertTrue(out.contains("[Alice] menu: open Wie weit von Kim?"), out);
        assertTrue(out.contains("[Alice] chat: Suche einen guten Startplatz 150 Blöcke von Kim"), out);
        assertTrue(out.contains("[Alice] chat: Willkommen im Grenzland!"), out);
        assertTrue(out.contains("[Alice] chat: Du gehörst jetzt zu Kim"), out);
        assertTrue(out.contains("[Alice] chat: Dein Startgebiet: 25 Blöcke"), out);
    }

    @Test
    void startChoiceCommandRefusesWrongChoicesAndEndsWithThePlacement() throws Exception {
        // 'kim 7' is refused over the distance, not the lowercase name, so the reply lists the
        // allowed distances; 'niemand' is no choice at all. 'allein' starts a search away from
        // other areas. Once Alice is placed, a further choice only reports that the start area
        // exists and never joins a streamer.
        String out = new Start().lines("streamer hinzufuegen Kim blau", "join Alice", "Alice /startwahl kim 7",
                "Alice /startwahl niemand", "Alice /startwahl allein", "tick 20", "Alice /startwahl kim 150");
        assertTrue(out.contains("[Alice] chat: Möglich sind: [150, 400, 1000]"), out);
        assertTrue(out.contains("[Alice] chat: Diese Wahl gibt es nicht."), out);
        assertTrue(out.contains("[Alice] chat: Suche einen Platz etwa 2250 Blöcke vom nächsten Gebiet entfernt"), out);
        assertTrue(out.contains("[Alice] chat: Willkommen im Grenzland!"), out);
        assertTrue(out.contains("[Alice] chat: Du hast dein Startgebiet schon"), out);
        assertFalse(out.contains("Du gehörst jetzt zu"), out);
    }

    @Test
    void startSearchGivesUpOnCandidatesWhoseCornersNeverLoad() throws Exception {
        // corners 40 blocks out lie beyond the candidate's one-chunk ticket and far from the player
        String out = new Start().config("{\"configVersion\": 5, \"startRadius\": 40}").lines("join Alice",
                "Alice /startwahl allein", "tick 2500");
        // The welcome is the only check: it shows the search still ended in a placement within the
        // 2500 ticks.
        assertTrue(out.contains("[Alice] chat: Willkommen im Grenzland!"), out);
    }

    @Test
    void firstJoinWithoutCommunityModeStartsWhereThePlayerStands() throws Exception {
        // Alice moves to 100,100 before the first tick, and the end rod at the block's centre, one
        // block up, marks the start placed there rather than at the join spot.
        String out = new Start().config(SOLO).lines("join Alice", "Alice tp 100 64 100", "tick 1",
                "Alice /grenzland status");
        assertTrue(out.contains("[server] particle: minecraft:end_rod at 100.50 65.00 100.50"), out);
        assertTrue(out.contains("[Alice] chat: Dein Startgebiet: 25 Blöcke"), out);
        assertFalse(out.contains("Zu welchem Streamer"), out);
    }

    @Test
    void leavingTheBorderPushesBackAndTheTwentiethWarningGrantsTheSecret() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alice", "tick 1"));
        // three pushes within two seconds warn once; then 19 more warned pushes
        for (int i = 0; i < 22; i++) {
            // i < 2 waits one tick in rounds 0 and 1 and 41 ticks from round 2 on. 41 ticks is
            // just over two seconds at 20 ticks per second, so no two spaced pushes share a
            // window.
            lines.addAll(List.of("Alice tp 9 64 0", i < 2 ? "tick 1" : "tick 41"));
        }
        String out = new Start().config(SOLO).lines(lines.toArray(String[]::new));
        // All 22 teleports to x 9, outside the square's edge at x 2, end back at the start at 0.5
        // 64 0.5. The advancement comes once, with the 20th warning.
        assertEquals(22, count(out, "[Alice] teleport: 0.50 64.00 0.50"), out);
        assertEquals(20, count(out, "[Alice] overlay: Hier ist die Grenze"), out);
        assertEquals(1, count(out, "[Alice] advancement: grenzland:quests/secret_border"), out);
    }

    @Test
    void pushBackWithoutAValidSafeSpotGoesToTheNearestColumn() throws Exception {
        // the reset moves the border away from the last safe spot at the world spawn
        String out = new Start().config(SOLO).lines("join Alice op", "tick 1", "Alice tp 30 64 30",
                "Alice /grenzland reset", "setblock 32 64 30 minecraft:stone", "Alice tp 40 70 30", "tick 1");
        // The reset lays the square around 30,30, so it spans 28..32. From 40 70 30 the nearest
        // column is x 32 at z 30, and the stone placed there at y 64 makes the target 32.5 65
        // 30.5, standing on it.
        assertTrue(out.contains("[Alice] teleport: 32.50 65.00 30.50 in minecraft:overworld"), out);
    }

    @Test
    void lockedColumnsRefuseBreakingPlacingAndUsing() throws Exception {
        // The square spans -2..2, so x 5 and x 4 lie outside while 1,1 and 1,-1 lie inside. From
        // 0.5 64 2.5 Alice stands on the edge row z 2 with a stone beyond it at 0 65 4, and she
        // uses the bucket and boat there. The counts fix one allowed and three refused uses on
        // blocks, two refused item uses and four refusal overlays.
        String out = new Start().config(SOLO).lines("join Alice", "tick 1", "Alice break 5 63 0",
                "Alice break 1 63 1", "Alice hold minecraft:dirt", "Alice place 5 64 0", "Alice place 1 64 -1",
                "setblock 4 64 0 minecraft:chest", "Alice useon 4 64 0",
                "Alice hold minecraft:wandering_trader_spawn_egg", "Alice useon 3 63 0",
                "Alice tp 0.5 64 2.5", "setblock 0 65 4 minecraft:stone",
                "Alice hold minecraft:water_bucket", "Alice use", "Alice hold minecraft:oak_boat", "Alice use");
        assertTrue(out.contains("[Alice] break: refused"), out);
        assertTrue(out.contains("[Alice] break: Block{minecraft:grass_block} at 1 63 1"), out);
        assertEquals(1, count(out, "[Alice] useon: SUCCESS"), out);
        assertEquals(3, count(out, "[Alice] useon: FAIL"), out);
        assertEquals(2, count(out, "[Alice] use: FAIL"), out);
        assertEquals(4, count(out, "[Alice] overlay: Jenseits der Grenze kannst du nichts bauen."), out);
    }

    @Test
    void respawnBringsThePlayerHome() throws Exception {
        String out = new Start().config(SOLO).lines("join Alice", "Alice tp 100 64 100", "tick 1",
                "Alice die", "tick 1");
        // Both teleports must follow each other directly: the respawn puts Alice at 0.5 64 0.5,
        // and the next teleport brings her to the start placed at 100,100.
        assertTrue(out.contains("[Alice] teleport: 0.50 64.00 0.50 in minecraft:overworld\n"
                + "[Alice] teleport: 100.50 64.00 100.50 in minecraft:overworld"), out);
    }

    @Test
    void borderStonesUnlockMergeFillHolesAndAreRefusedInTheOpenEnd() throws Exception {
        // Nether chunk starts: Alice's chunk z 0..15, Bob's z 32..47; lines of 10 run south
        String out = new Start().config(SOLO).lines("join Alice", "join Bob", "Alice tp 8 64 8 nether",
                "Bob tp 8 64 40 nether", "tick 1", "Alice tp 1.5 64 8.5", "Alice hold grenzland:grenzstein_linie 4",
                "Alice tooltip", "Alice use", "Alice use", "Alice inv", "Alice tp 3.5 64 8.5", "Alice use", "Alice use",
                "Alice hold grenzland:grenzstein_2x2", "Alice use",
                "spawn minecraft:ender_dragon 0 70 0 end", "kill minecraft:ender_dragon", "tick 1",
                "Alice tp 0 64 0 end", "Alice hold grenzland:grenzstein_1x1", "Alice tooltip", "Alice use", "Alice inv");
        // Each tooltip is two transcript lines, name then description, so the newline in the
        // expected text ties them together.
        assertTrue(out.contains("[Alice] tooltip: Grenzlinie\n[Alice] tooltip: Macht eine Linie von 10 Blöcken"), out);
        assertTrue(out.contains("[Alice] tooltip: Grenzstein 1x1\n[Alice] tooltip: Macht 1×1 Blöcke in Blickrichtung frei"), out);
        // only the 1x1 stone tells where stones are combined
        assertEquals(1, count(out, "[Alice] tooltip: Im /shop kombinierst du kleine Steine zu großen."), out);
        // Each line stone unlocks 10 blocks running south, and after two uses two of the four
        // stones remain.
        assertTrue(out.contains("[Alice] overlay: 10 Blöcke Richtung Süden frei!"), out);
        assertTrue(out.contains("[Alice] inv: 0=2x Grenzlinie"), out);
        // The lines cross the gap between the two Nether start chunks, z 16..31, so the areas
        // merge and the server announces the joint total.
        assertTrue(out.contains("[server] chat: Zusammengewachsen: Die Gebiete von Alice, Bob sind jetzt eins – 528 Blöcke!"), out);
        // x=2 is enclosed only once the second line at x=3 closes it
        assertEquals(1, count(out, "[Alice] chat: Eingerahmt!"), out);
        assertTrue(out.contains("[Alice] chat: Eingerahmt! 16 Blöcke in der Mitte sind jetzt frei."), out);
        assertTrue(out.contains("[Alice] advancement: grenzland:quests/big_stone"), out);
        // After the dragon kill the End is fully open, so the 1x1 stone is refused there and is
        // not used up.
        assertTrue(out.contains("[Alice] overlay: Das End ist ganz frei – hier brauchst du keine Grenzsteine."), out);
        assertTrue(out.contains("[Alice] inv: 0=1x Grenzstein 1x1"), out);
    }

    @Test
    void borderCommandsNeedLevelTwo() throws Exception {
        String out = new Start().config(SOLO).lines("join Alice", "join Bob op", "tick 1",
                "Alice /grenzland unlock 3", "Alice /grenzland give 1", "Bob /grenzland unlock 3",
                "Bob /grenzland unlock 65", "Bob /grenzland give 2", "Bob /grenzland give 4",
                "Bob /grenzland beutel", "Bob /grenzland reset", "Bob /grenzland status");
        // Alice has no op, so both commands fail at the command parser.
        assertTrue(out.contains("[Alice] chat: grenzland unlock 3<--[HERE]"), out);
        assertTrue(out.contains("[Alice] chat: grenzland give 1<--[HERE]"), out);
        // Unlock 3 grows the square to 7×7 = 49 columns, 24 of them new beyond the 25 already
        // free. 65 is refused by the integer argument's limit of 64. The two give calls report a
        // 3x3 stone and a line.
        assertTrue(out.contains("[Bob] chat: 24 Blöcke freigemacht."), out);
        assertTrue(out.contains("[Bob] chat: Integer must not be more than 64, found 65"), out);
        assertTrue(out.contains("[Bob] chat: Grenzstein 3x3 gegeben."), out);
        assertTrue(out.contains("[Bob] chat: Grenzlinie gegeben."), out);
        assertTrue(out.contains("[Bob] chat: Belohnungsbeutel gegeben."), out);
        assertTrue(out.contains("[Bob] chat: Die Grenze wurde hier neu angelegt"), out);
        assertTrue(out.contains("[Bob] chat: Freies Land: 25 Blöcke"), out);
    }

    @Test
    void statusShowsBorderQuestsAreaPartnersAndChests() throws Exception {
        String out = new Start().config(SOLO).lines("join Alice", "join Bob", "tick 1", "Alice /grenzland status");
        // With no quests done, the next medium and large stones are 5 and 10 quests away. Bob
        // joined at the same spot, so the two share one start area.
        assertTrue(out.contains("[Alice] chat: Freies Land: 25 Blöcke · Aufgaben: 0 von 15 · nächster 3x3-Stein in 5,"
                + " nächster 5x5-Stein in 10 Aufgabe(n)"), out);
        assertTrue(out.contains("[Alice] chat: Gemeinsames Startgebiet: 25 Blöcke (mit Bob)"), out);
        assertTrue(out.contains("[Alice] chat: Geöffnete Truhen: 0"), out);
    }

    @Test
    void bordersAndStartAreasAreSentOnJoinAndAfterAnUnlock() throws Exception {
        // Alice is placed first, so Bob's join packet already carries her area; his unlock 3 then
        // triggers a second packet.
        String out = new Start().config(SOLO).lines("join Alice", "tick 1", "join Bob op",
                "Bob /grenzland unlock 3", "tick 5");
        List<Integer> columns = new ArrayList<>();
        // Each border_chunks packet to Bob lists packed longs. unpack turns them back into
        // columns, and the sizes are collected in transcript order.
        Matcher m = Pattern.compile("\\[Bob] packet: grenzland:border_chunks dimension=minecraft:overworld, chunks=\\[([-0-9, ]*)]")
                .matcher(out);
        while (m.find()) {
            columns.add(BorderSyncPayload.unpack(Arrays.stream(m.group(1).split(", "))
                    .mapToLong(Long::parseLong).toArray()).size());
        }
        // 25 columns for the 5×5 start on join, then 49 for the 7×7 square after unlock 3.
        assertEquals(List.of(25, 49), columns, out);
        assertTrue(out.contains("[Bob] packet: grenzland:start_areas dimension=minecraft:overworld, radius=2,"
                + " homes=[Home[name=Alice, x=0, z=0"), out);
    }

    @Test
    void wallParticlesOnlyWithoutClientBorderAndTheUnlockAnimation() throws Exception {
        String out = new Start().config(SOLO).lines("join Alice", "tick 10", "Alice hold grenzland:grenzstein_1x1",
                "Alice use", "tick 20", "Alice hold grenzland:grenzstein_3x3", "Alice use", "tick 80");
        // Without clientBorder, the server draws the wall with dust particles.
        assertTrue(out.contains("[Alice] particle: minecraft:dust"), out);
        // every new column (1, then 25) starts with its glow burst and an end rod at its foot
        assertTrue(out.contains("overlay: 1 Blöcke") && out.contains("overlay: 25 Blöcke"), out);
        // 26 glow bursts: one for the single column from the 1x1 stone and 25 for the columns from
        // the 3x3 stone.
        assertEquals(26, count(out, "particle: minecraft:glow"), out);
        // The end rod at 64.00 and later at 66.40 above the same column 0,3, just past the edge
        // row z 2, shows the marker rising during the animation.
        assertTrue(out.contains("[server] particle: minecraft:end_rod at 0.50 64.00 3.50"), out);
        assertTrue(out.contains("[Alice] sound: minecraft:block.amethyst_block.resonate"), out);
        assertTrue(out.contains("[server] particle: minecraft:end_rod at 0.50 66.40 3.50"), out);
        // the client draws the wall itself: only the stone preview (green dust) remains
        String client = new Start().config("{\"configVersion\": 5, \"startDistanceMax\": 0, \"clientBorder\": true}")
                .lines("join Alice", "Alice hold grenzland:grenzstein_1x1", "tick 30");
        assertTrue(client.contains("[Alice] particle: minecraft:dust #7CFF7C 1.2 at 0.50 64.40 3.50"), client);
        // Every dust particle must be the green one, so with clientBorder on the stone preview is
        // all the server draws.
        assertEquals(count(client, "particle: minecraft:dust"), count(client, "particle: minecraft:dust #7CFF7C"), client);
    }

    @Test
    void unownedColumnsGoToTheNearestHomeAtStartAndSharersGetTogether() throws Exception {
        // Removing owners from the overworld leaves the unlocked columns unowned. The second run
        // must give them to their unlocker and, since Alice and Bob share the start, award both
        // the shared advancement.
        Start start = new Start().config(SOLO);
        start.lines("join Alice", "join Bob", "tick 1");
        Path file = start.run.resolve("world/data/grenzland_state.json");
        JsonObject state = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        state.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld").remove("owners");
        Files.writeString(file, state.toString());
        String out = start.lines("join Alice", "join Bob", "tick 100");
        assertTrue(out.contains("Grenzland: 25 Blöcke in minecraft:overworld ihrem Freischalter zugeordnet"), out);
        assertTrue(out.contains("[Alice] advancement: grenzland:quests/gemeinsam"), out);
        assertTrue(out.contains("[Bob] advancement: grenzland:quests/gemeinsam"), out);
    }
}
