/*
 * Starts an NPC event through the optional npcwerkstatt mod without a compile-time dependency on
 * it. isFree calls two static methods of that mod by reflection, resolving them once and caching
 * them in static fields. start picks the group's free players and marks them with a temporary tag.
 * It then runs that mod's /npcw zufall command through the server dispatcher with a selector on
 * that tag. The broadcast follows only if the command reports a positive result.
 */
package de.selleria.borderlandse.events;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** NPC-Ereignis über die NPC-Werkstatt (optional): freie Spieler bekommen per /npcw zufall einen NPC mit Aufgabe. */
final class NpcEvent {

    private static final String TAG = "bse_npc_evt";

    /**
     * These are resolved together on the first call; once any reflective step fails,
     * reflectionBroken skips the check for good.
     */
    private static Method taskOf;
    private static Method talking;
    private static boolean reflectionBroken;

    private NpcEvent() {
    }

    /** Frei ist, wer keine Aufgabe hat und nicht im Gespräch ist. */
    static boolean isFree(ServerPlayer player) {
        // After a failure, every player counts as free.
        if (reflectionBroken) {
            return true;
        }
        try {
            Method m = taskOf;
            if (m == null) {
                // taskOf is assigned before talking is looked up; if the second lookup throws, the
                // catch still marks reflection as broken.
                taskOf = m = Class.forName("de.selleria.npcwerkstatt.Spielstand")
                        .getMethod("aufgabeVon", UUID.class);
                talking = Class.forName("de.selleria.npcwerkstatt.Gespraeche")
                        .getMethod("imGespraech", UUID.class);
            }
            // Free means aufgabeVon returns null and imGespraech does not return Boolean.TRUE; a
            // null or non-Boolean result counts as not talking.
            return m.invoke(null, player.getUUID()) == null
                    && !Boolean.TRUE.equals(talking.invoke(null, player.getUUID()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            reflectionBroken = true;
            Grenzland.LOGGER.warn(
                    "NPC-Ereignis: NPC-Werkstatt-Schnittstelle passt nicht ({}) – prüfe Aufgaben nicht", e.toString());
            return true;
        }
    }

    static boolean start(Events.Group group) {
        // Without the mod loaded, the event is declined at once.
        if (!FabricLoader.getInstance().isModLoaded("npcwerkstatt")) {
            return false;
        }
        MinecraftServer server = group.level().getServer();
        String npc = GrenzlandConfig.get().eventNpc;
        // Only lowercase letters, digits and underscores are allowed, so the id stays one plain
        // token in the command: "haendler_2" passes, while an empty value or "Haendler" fails.
        if (npc == null || !npc.matches("[a-z0-9_]+")) {
            return false;
        }
        // freie Spieler kurz markieren, damit der Befehl sie auswählen kann
        List<ServerPlayer> free = group.players().stream().filter(NpcEvent::isFree).toList();
        if (free.isEmpty()) {
            return false;
        }
        for (ServerPlayer p : free) {
            p.addTag(TAG);
        }
        int result = 0;
        try {
            // withSuppressedOutput keeps the command's feedback from being sent.
            CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
            result = server.getCommands().getDispatcher()
                    .execute("npcw zufall " + npc + " @a[tag=" + TAG + "]", source);
        } catch (CommandSyntaxException | RuntimeException e) {
            Grenzland.LOGGER.warn("NPC-Ereignis: /npcw zufall {} ging nicht ({})", npc, e.getMessage());
        } finally {
            for (ServerPlayer p : free) {
                p.removeTag(TAG);
            }
        }
        // A result of zero, or the 0 left after an exception, counts as nobody receiving an NPC,
        // so no message is sent.
        if (result <= 0) {
            return false;
        }
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("✦ Ereignis: ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .append(Component.literal("Bei " + group.names()
                                + " ist ein Wanderer mit einer Aufgabe aufgetaucht.")
                                .withStyle(ChatFormatting.AQUA)), false);
        return true;
    }
}
