// Stand-in for the NPC-Werkstatt mod (present only with --mod npcwerkstatt): its /npcw zufall command, where an NPC talks to each target and gives a random task.
package de.selleria.npcwerkstatt;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NpcWerkstatt {
    private static final List<String> AUFGABEN = List.of("Bring mir 16 Weizen", "Finde einen Diamanten", "Fange drei Fische");

    private NpcWerkstatt() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
                literal("npcw").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(literal("zufall").then(argument("npc", StringArgumentType.word())
                                .then(argument("spieler", EntityArgument.players())
                                        .executes(c -> zufall(c.getSource(), StringArgumentType.getString(c, "npc"),
                                                EntityArgument.getPlayers(c, "spieler"))))))));
    }

    /** The NPC greets each player and hands out a random task; the number of players reached. */
    private static int zufall(CommandSourceStack source, String npc, Iterable<ServerPlayer> players) {
        int count = 0;
        for (ServerPlayer player : players) {
            String aufgabe = AUFGABEN.get(player.getRandom().nextInt(AUFGABEN.size()));
            Gespraeche.beginne(player.getUUID());
            Spielstand.setzeAufgabe(player.getUUID(), aufgabe);
            player.sendSystemMessage(Component.literal("<" + npc + "> Hallo " + player.getName().getString() + "! " + aufgabe + "."));
            count++;
        }
        int reached = count;
        source.sendSuccess(() -> Component.literal(npc + " gibt " + reached + " Spielern eine Aufgabe"), true);
        return count;
    }
}
