// Stand-in for the NPC-Werkstatt mod's Gespraeche (present only with --mod npcwerkstatt): which players are talking to an NPC.
package de.selleria.npcwerkstatt;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Gespraeche {
    private static final Set<UUID> IM_GESPRAECH = new HashSet<>();

    private Gespraeche() {
    }

    public static boolean imGespraech(UUID player) {
        return IM_GESPRAECH.contains(player);
    }

    static void beginne(UUID player) {
        IM_GESPRAECH.add(player);
    }
}
