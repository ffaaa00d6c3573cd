/*
 * Runs a client in the Start harness, with an optional mod, to check the client side: what is
 * drawn and refused with clientBorder on or off, the JourneyMap shapes, and how the texture
 * manager treats a missing texture. CONFIG is filled per test with the clientBorder flag.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client, its JourneyMap plugin and the texture manager mixin. */
class ClientJobsTest {
    private static final String CONFIG = "{\"configVersion\": 5, \"startDistanceMax\": 0, \"clientBorder\": %s}";

    @Test
    void clientReceivesBordersDrawsTheLineAndChecksBlocks() throws Exception {
        Start start = new Start().mod("oraclium").config(CONFIG.formatted(true));
        String out = start.lines("client Alice", "join Alice", "tick 5", "Alice frame", "Alice break 10 63 10",
                "Alice break 1 63 1", "Alice pause");
        assertTrue(out.contains("[Alice] menu: narrator.screen.title [menu.singleplayer, menu.multiplayer, menu.online, "
                + "menu.options, menu.quit]"), out);
        assertTrue(out.contains("[Alice] menu: menu.game [menu.returnToGame, gui.advancements, gui.stats, menu.options, "
                + "menu.disconnect]"), out);
        // The quads span -2.5 to 2.5 around the camera at x 0.5: the square's edges at -2 and 3,
        // minus 0.5.
        assertTrue(out.contains("debug_quads: 40 quads from (-2.50, -1.60, -2.50) to (2.50, -1.05, 2.50)"), out);
        // With clientBorder on, the client itself refuses the break outside the square at 10,10,
        // while the inside break at 1,1 goes through.
        assertTrue(out.contains("[Alice] break: refused by the client"), out);
        assertTrue(out.contains("[Alice] break: Block{minecraft:grass_block} at 1 63 1"), out);

        // config on the same Start replaces the config for a second run with the border off, and
        // the frame then draws nothing.
        out = start.config(CONFIG.formatted(false)).lines("client Alice", "join Alice", "tick 5", "Alice frame");
        assertTrue(out.contains("[Alice] frame: camera (0.5, 65.62000000476837, 0.5), nothing drawn"), out);
    }

    @Test
    void mapShowsBorderAndStartAreaAndFollowsAnUnlock() throws Exception {
        String out = new Start().mod("journeymap").config(CONFIG.formatted(false))
                .lines("client Alice", "join Alice op", "tick 5", "Alice map", "Alice /grenzland unlock 4", "tick 5", "Alice map");
        // Map points are block edges. The 5×5 square covering -2..2 gives -2..3, and after unlock
        // 4 the 9×9 square gives -4..5.
        assertTrue(out.contains("[Alice] map: Grenzland in minecraft:overworld: 4 points (-2,-2)-(3,3)"), out);
        assertTrue(out.contains("[Alice] map: Startgebiet von Alice [Alice] in minecraft:overworld: 4 points (-2,-2)-(3,3); "
                + "stroke #FFD21F"), out);
        assertTrue(out.contains("[Alice] map: Grenzland in minecraft:overworld: 4 points (-4,-4)-(5,5)"), out);
    }

    @Test
    void intentionalMissingTextureIsTheMissingTexture() throws Exception {
        // The location with nothing after the namespace must resolve to the missing texture
        // without a failure log, while an unknown file under grenzland logs one.
        String out = new Start().lines("client Alice", "join Alice", "Alice texture minecraft:",
                "Alice texture grenzland:textures/nix.png");
        assertTrue(out.contains("[Alice] texture: minecraft:missingno (missing)"), out);
        assertFalse(out.contains("Failed to load texture: minecraft:\n"), out);
        assertTrue(out.contains("[Alice] log: Failed to load texture: grenzland:textures/nix.png"), out);
    }
}
