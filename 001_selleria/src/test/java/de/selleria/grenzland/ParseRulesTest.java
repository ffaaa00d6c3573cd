package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The parse rules every command job rests on, typed at the console as players and the console would. */
class ParseRulesTest {
    @Test
    void commandsParseAsTyped() throws Exception {
        String out = new Start().lines("join Boss op", "join Kim",
                "Boss /buch", "Boss /buch streamer", "Kim /buch streamer",
                "Kim /befehle", "Boss /Antrag Spawn schützen", "Kim /Admin liste",
                "Boss /grenzland give 5", "nether in 99999", "grenzland give",
                "Boss /grenzland gluecksrad @a", "Boss /grenzland neustart @s", "Boss /grenzland rabatt @e 10 5",
                "foo bar");
        // merge: /buch from GrenzlandCommands and /buch streamer from SeCommands both answer
        assertTrue(out.contains("[Boss] chat: Du hast das Buch schon im Inventar."), out);
        assertTrue(out.contains("[Boss] chat: 📖 Du hast das Streamer-Buch bekommen"), out);
        // requires hides a branch (Kim is no admin) and a whole redirecting root
        assertTrue(out.contains("[Kim] chat: Incorrect argument for command\n[Kim] chat: buch streamer<--[HERE]"), out);
        assertTrue(out.contains("[Kim] chat: Unknown or incomplete command, see below for error\n[Kim] chat: Admin liste<--[HERE]"), out);
        // aliases: one with its own executor, one redirecting into a greedy argument
        assertTrue(out.contains("[Kim] chat:   /rechte"), out);
        assertTrue(out.contains("[Boss] chat: 📨 Antrag Nr. 1 von Boss") && out.contains("): Spawn schützen"), out);
        // bounds, a missing argument and an unknown command
        assertTrue(out.contains("[Boss] chat: Integer must not be more than 4, found 5"), out);
        assertTrue(out.contains("[server] chat: Double must not be more than 1440.0, found 99999.0"), out);
        assertTrue(out.contains("[server] chat: ...zland give<--[HERE]"), out);
        assertTrue(out.contains("[server] chat: Unknown or incomplete command, see below for error\n[server] chat: foo bar<--[HERE]"), out);
        // selectors: @a reaches every player, @s the typing one, @e is refused where only players fit
        assertTrue(out.contains("[Kim] chat: Du hast eine Freidrehung am Glücksrad bekommen!"), out);
        assertTrue(out.contains("[Boss] chat: Boss fängt neu an"), out);
        assertTrue(out.contains("[Boss] chat: Only players may be affected by this command"), out);
    }

    @Test
    void suggestionsOfferTheChoices() throws Exception {
        String out = new Start().config("{\"configVersion\": 5, \"startDistanceMax\": 0}").lines(
                "join Kim", "join Alice", "streamer hinzufuegen Bob",
                "Alice suggest /startwahl ", "Alice suggest /verkaufen ", "Alice suggest /verkaufen K", "Kim suggest /buch ");
        assertTrue(out.contains("[Alice] suggest: allein, bob\n"), out);
        assertTrue(out.contains("[Alice] suggest: Kim, markt, server\n"), out);
        assertTrue(out.contains("[Alice] suggest: Kim\n"), out);
        assertTrue(out.contains("[Kim] suggest: \n"), out);
    }
}
