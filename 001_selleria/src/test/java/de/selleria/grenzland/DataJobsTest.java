/*
 * Checks that state survives a restart in the same run directory, and that the config file is
 * written, upgraded, reloaded, and left alone when broken. Each test calls lines more than once on
 * one Start, and each later call works on what the earlier ones left behind.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** World data and the config file persist. */
class DataJobsTest {
    @Test
    void worldDataSurvivesARestart() throws Exception {
        Start start = new Start().config("{\"configVersion\": 5, \"startDistanceMax\": 0}");
        // The first run fills every store: Alice's home at 100,100, live consent, a rights choice,
        // a sales credit and the streamer Bob.
        String first = start.lines("join Alice", "Alice tp 100 64 100", "tick", "Alice /live an",
                "Alice /rechte", "Alice click 9", "Alice click 3", "Alice /verkaufen server", "streamer hinzufuegen Bob");
        assertTrue(first.contains("Verkaufs-Guthaben angelegt"), first);
        // The console reset preview runs before Alice joins, so her name and border must come from
        // saved state; her death then checks the saved home.
        String out = start.lines("grenzland flaeche-zuruecksetzen Alice", "streamer", "join Alice", "Alice die", "tick",
                "Alice /live", "Alice /rechte", "Alice /verkaufen server");
        // grenzland:state: name and border known while Alice is away, then her home
        assertTrue(out.contains("[server] chat: Fläche von Alice zurücksetzen: 25 Blöcke"), out);
        assertTrue(out.contains("[Alice] teleport: 100.50 64.00 100.50"), out);
        // borderland_se:state, grenzland:live_zustimmung, grenzland:rechte
        assertTrue(out.contains("[server] chat:   ■ Bob (Blau)"), out);
        assertTrue(out.contains("[Alice] chat: Dein Name wird auf der Live-Karte angezeigt") && !out.contains("Soll dein Name"), out);
        assertTrue(out.contains("Standard für deine Flächen (minecraft:shield) [🔒 Nur du und Vertraute"), out);
        // grenzland:verkauf: the server credit was read back, not laid anew
        assertTrue(out.contains("Dein Guthaben beim Server: 5× Emerald") && !out.contains("Verkaufs-Guthaben angelegt"), out);
    }

    @Test
    void configIsWrittenUpgradedReloadedAndABrokenOneLeftAlone() throws Exception {
        Start fresh = new Start();
        fresh.lines();
        assertTrue(config(fresh).contains("\"configVersion\": 5") && config(fresh).contains("\"mediumStoneEvery\": 5"));
        // Version-2 values are raised, not kept: wallRange 24 becomes 32 and maxEnclosedFill 5000
        // becomes 10000.
        Start start = new Start().config("{\"configVersion\": 2, \"wallRange\": 24, \"maxEnclosedFill\": 5000}");
        start.lines();
        String upgraded = config(start);
        assertTrue(upgraded.contains("\"configVersion\": 5") && upgraded.contains("\"wallRange\": 32")
                && upgraded.contains("\"maxEnclosedFill\": 10000"), upgraded);
        // The 'file' lines overwrite the config in place. The second is cut off mid-object, so its
        // reload must fail and keep the loaded value 7.
        String out = start.lines("join Alice",
                "file config/borderland_se.json {\"configVersion\": 5, \"mediumStoneEvery\": 7}", "grenzland reload",
                "Alice /grenzland status", "file config/borderland_se.json {\"configVersion\": 5,", "grenzland reload",
                "Alice /grenzland status");
        assertTrue(out.contains("[server] chat: Grenzland-Konfiguration neu geladen."), out);
        // the new value counts after the reload and is kept over the broken file
        assertTrue(out.contains("3x3-Stein in 7") && !out.contains("3x3-Stein in 5"), out);
        assertTrue(out.contains("ERROR Borderland SE - config/borderland_se.json enthält einen Fehler"), out);
        // The broken text is still on disk unchanged, so the failed reload did not rewrite the
        // file.
        assertEquals("{\"configVersion\": 5,", config(start));
    }

    /**
     * Reads the config as it stands on disk under the run directory.
     */
    private static String config(Start start) throws Exception {
        return Files.readString(start.run.resolve(Path.of("config", "borderland_se.json")));
    }
}
