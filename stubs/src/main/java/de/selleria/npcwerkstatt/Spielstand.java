// Stand-in for the NPC-Werkstatt mod's Spielstand (present only with --mod npcwerkstatt): the task each player holds.
package de.selleria.npcwerkstatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Spielstand {
    private static final Map<UUID, String> AUFGABEN = new HashMap<>();

    private Spielstand() {
    }

    /** The player's current task, null when none. */
    public static String aufgabeVon(UUID player) {
        return AUFGABEN.get(player);
    }

    static void setzeAufgabe(UUID player, String aufgabe) {
        AUFGABEN.put(player, aufgabe);
    }
}
