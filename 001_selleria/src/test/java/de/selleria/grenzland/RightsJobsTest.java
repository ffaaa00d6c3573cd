/*
 * Checks area rights through the transcript of a scripted server. Alice, an operator, unlocks 7 ×
 * 7 = 49 columns around the spawn and sets, through the /rechte menu and the /terminal panel, what
 * Bob may do there. Tests then let Bob use doors and chests, build, break and touch entities, and
 * look for the refusal overlays or the logged break and use results. Rejoins on the same Start
 * show that settings persist, and with puts LAND before each test's own lines.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The /rechte menu, rights on another player's land, the /terminal panel. */
class RightsJobsTest {
    /** Alice (op) owns 7x7 columns around the spawn, where Bob stands too. */
    private static final List<String> LAND = List.of("join Alice op", "join Bob", "Alice /grenzland unlock 3");

    /**
     * Concatenates LAND ahead of the given lines into one new array, leaving LAND itself
     * untouched.
     */
    private static String[] with(String... lines) {
        return java.util.stream.Stream.concat(LAND.stream(), java.util.Arrays.stream(lines)).toArray(String[]::new);
    }

    @Test
    void rightsMenuEditsAreasAndTrustAndKeepsThem() throws Exception {
        Start start = new Start();
        String out = start.lines(with("Alice /rechte", "Alice click 10", "Alice click 3", "Alice click 5", "Alice click 9",
                "Alice click 45", "Alice click 47", "Alice click 0", "Alice click 49", "Alice click 6",
                "Bob /rechte Alice", "Alice /rechte Bob"));
        assertTrue(out.contains("[Alice] menu: open Deine Flächen & Rechte"), out);
        assertTrue(out.contains("0=1x Fläche 1 · 49 Blöcke (minecraft:filled_map) [Bei 0, 0 (Oberwelt) | Eigene Einstellung | 🔒 Nur du und Vertraute]"), out);
        assertTrue(out.contains("0=1x ✔ Bob (minecraft:player_head) [Klick: nicht mehr vertrauen]"), out);
        assertTrue(out.contains("[Alice] chat: 🗺 Deine Flächen auf der Live-Karte ansehen"), out);
        // Bob, without admin rights, gets the parse error for /rechte Alice, while Alice as
        // operator can open Bob's areas.
        assertTrue(out.contains("[Bob] chat: rechte Alice<--[HERE]"), out);
        assertTrue(out.contains("[Alice] menu: open Flächen von Bob"), out);
        // Rejoining the same Start shows the settings survive: one of 15 rights stays locked and
        // Bob is still trusted.
        out = start.lines("join Alice", "Alice /rechte");
        assertTrue(out.contains("Hier stehst du | Eigene Einstellung | ◐ 1 von 15 Rechten gesperrt"), out);
        assertTrue(out.contains("Vertraute Spieler (1) …"), out);
    }

    @Test
    void ownersFlagsRefuseOthersButNotOwnerOpsOrTheEnd() throws Exception {
        // Blocks and entities are placed inside Alice's land, and Bob tries each kind of action.
        // Alice's own attack on the cow succeeds, in the End Bob breaks end stone inside her piece
        // there, and after deop Alice still breaks her own grass.
        String out = new Start().lines(with("Alice /rechte", "Alice click 9", "Alice click 3", "Alice close",
                "setblock 2 64 2 minecraft:oak_door", "Bob useon 2 64 2", "setblock 1 64 1 minecraft:chest", "Bob useon 1 64 1",
                "Bob hold minecraft:stone", "Bob place 2 64 -2", "Bob break -2 63 -2",
                "spawn minecraft:cow 1 64 -1", "Bob useentity minecraft:cow", "Bob attack minecraft:cow",
                "spawn minecraft:item_frame 1 65 -1", "Bob attack minecraft:item_frame",
                "spawn minecraft:minecart 0 64 -1", "Bob attack minecraft:minecart", "Alice attack minecraft:cow",
                "Alice tp 0 64 0 end", "Alice /grenzland unlock 3", "Bob tp 1 64 1 end", "Bob break 1 63 1",
                "Alice tp 0 64 0 overworld", "deop Alice", "Alice break -2 63 -2"));
        // Each of the eight flags must produce its own refusal overlay for Bob.
        for (String flag : List.of("Türen, Tore & Falltüren", "Kisten & Behälter", "Blöcke bauen", "Blöcke abbauen & verändern",
                "Tiere & Händler", "Tiere angreifen", "Rahmen & Rüstungsständer", "Boote & Loren")) {
            assertTrue(out.contains("[Bob] overlay: 🔒 Fläche von Alice: „" + flag + "“ ist hier nicht erlaubt"), flag + "\n" + out);
        }
        assertTrue(out.contains("[Bob] break: refused"), out);
        assertTrue(out.contains("[Alice] attack: SUCCESS"), out);
        assertTrue(out.contains("[Bob] break: Block{minecraft:end_stone} at 1 63 1"), out);
        assertTrue(out.contains("[Alice] break: Block{minecraft:grass_block} at -2 63 -2"), out);
    }

    @Test
    void harvestThinLandOwnRightsAndTrustDecide() throws Exception {
        // Bob may break a melon on Alice's land, and a piece from /grenzland unlock 0 at 20 20
        // does not stop him breaking grass there. Terminal changes then grant Bob breaking, refuse
        // doors, and finally allow both the door and the break at 0 63 1.
        String out = new Start().lines(with("Alice /rechte", "Alice click 9", "Alice click 9", "Alice close",
                "setblock 2 64 2 minecraft:melon", "Bob break 2 64 2", "Bob break 2 63 2",
                "Alice tp 20 64 20", "Alice /grenzland unlock 0", "Bob tp 20 64 20", "Bob break 20 63 20", "Bob tp 0 64 0",
                "Alice /terminal Bob", "Alice click 30", "Alice click 9", "Alice close",
                "Bob break 1 63 1", "setblock -1 64 -1 minecraft:oak_door", "Bob useon -1 64 -1",
                "Alice /terminal Bob", "Alice click 31", "Alice close", "Bob break 0 63 1",
                "Alice /terminal Bob", "Alice click 27", "Alice close", "Bob useon -1 64 -1", "Bob break 0 63 1"));
        assertTrue(out.contains("[Bob] break: Block{minecraft:melon} at 2 64 2"), out);
        assertTrue(out.contains("[Bob] break: Block{minecraft:grass_block} at 20 63 20"), out);
        assertTrue(out.contains("[Bob] break: Block{minecraft:grass_block} at 1 63 1"), out);
        assertTrue(out.contains("„Türen, Tore & Falltüren“ ist hier nicht erlaubt\n[Bob] useon: FAIL"), out);
        // Exactly two breaks are refused across the whole run.
        assertEquals(2, out.split("\\[Bob] break: refused", -1).length - 1, out);
        assertTrue(out.contains("[Bob] useon: PASS"), out);
        assertTrue(out.contains("[Bob] break: Block{minecraft:grass_block} at 0 63 1"), out);
    }

    @Test
    void terminalActsOnPlayersAndAdminToolsNeedOpThree() throws Exception {
        // Through the terminal, Alice teleports, kicks Carl, bans Bob with a typed reason and
        // later unbans him. Bob, who joined without op, sees no ban button in his own terminal on
        // Alice.
        String out = new Start().lines("join Alice op", "join Bob", "join Carl", "Alice /terminal", "Alice close",
                "Alice /terminal Alice", "Alice /terminal Carl", "Alice click 45", "Alice /terminal Carl", "Alice click 46",
                "Alice /terminal Bob", "Alice click 48", "Alice click 19", "Alice click 25", "Alice say Griefer am Spawn",
                "join Bob", "Alice /terminal Bob", "Alice click 48", "Alice click 33", "join Bob", "Bob /terminal Alice");
        assertTrue(out.contains("0=1x Bob (minecraft:player_head) [● Online | Klick: Terminal öffnen], 1=1x Carl"), out);
        assertTrue(out.contains("[Alice] chat: Das bist du selbst – deine Gebietsrechte stellst du mit /rechte ein."), out);
        assertTrue(out.contains("[Alice] teleport: 0.50 64.00 0.50 in minecraft:overworld"), out);
        assertTrue(out.contains("[Carl] kick: Du wurdest von Alice vom Server geworfen."), out);
        assertTrue(out.contains("[Bob] kick: Du wurdest vom Server gebannt."), out);
        // The reason typed after the ban click must be consumed as input, so no "<Alice> Griefer"
        // chat line may appear; it shows up in Bob's kick text instead.
        assertFalse(out.contains("<Alice> Griefer"), out);
        assertTrue(out.contains("[Bob] kick: Du wurdest von diesem Server gesperrt.\nGrund: Griefer am Spawn"), out);
        assertTrue(out.contains("Gebannt bis"), out);
        assertTrue(out.contains("[Alice] chat: Bob wurde von Alice entbannt."), out);
        assertTrue(out.contains("[Alice] menu: open Grundstück an Bob verkaufen"), out);
        assertTrue(out.contains("[server] chat: Bob hat das Spiel betreten"), out);
        // Only the last terminal Bob opens, on Alice, is searched, so earlier menus in the
        // transcript cannot match "Bannen".
        String bob = out.substring(out.lastIndexOf("[Bob] menu: open Terminal: Alice"));
        assertFalse(bob.contains("Bannen"), bob);
    }
}
