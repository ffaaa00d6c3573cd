/*
 * Starts the program in a fresh process for each test through Start, types player and console
 * lines into it, and checks the printed text for the load message, chat replies and command
 * errors.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod's start, server admins, the command overview. */
class StartTest {
    @Test
    void modStartRegistersItsParts() throws Exception {
        String out = new Start().lines("join Alice", "Alice hold grenzland:grenzstein_1x1", "Alice /grenzland status");
        assertTrue(out.contains("Borderland Streamer Edition geladen"), out);
        assertTrue(out.contains("[Alice] hold: 1 grenzland:grenzstein_1x1"), out);
        // The dispatcher prints this text when a typed line fails to parse, so its absence shows
        // that /grenzland status was accepted.
        assertFalse(out.contains("Unknown or incomplete command"), out);
    }

    @Test
    void serverAdminIsRaisedAndOpNeedsLevelFour() throws Exception {
        String out = new Start().config("{\"configVersion\": 5, \"serverAdmins\": [\"Boss\"]}")
                .lines("join Boss", "join Kim", "join Alice", "Boss /admin Kim", "Kim /op Alice", "Boss /op Alice");
        assertTrue(out.contains("Server-Admin Boss hat Stufe 4 bekommen"), out);
        // The <--[HERE] echo marks a line that failed to parse: it is expected for Kim's /op,
        // while Boss's /op must succeed.
        assertTrue(out.contains("[Kim] chat: op Alice<--[HERE]"), out);
        assertTrue(out.contains("[Boss] chat: Made Alice a server operator"), out);
    }

    @Test
    void commandOverviewListsTheCommands() throws Exception {
        String out = new Start().lines("join Alice", "Alice /befehl");
        assertTrue(out.contains("[Alice] chat:   /rechte"), out);
    }
}
