/*
 * Backs a two-step admin command that takes a player's land back. `preview` resolves the name,
 * counts the player's columns in every dimension's border and offers a clickable confirm command.
 * `run` takes the same name and does the removal: columns are released in every border, homes are
 * cleared, the start choice is flagged for a redo, and area rights are removed. Both return 1 on
 * success and 0 when `Rights.protectsAdmin` refuses or the name is unknown.
 */
package de.selleria.grenzland.border;

import de.selleria.borderlandse.Rights;
import de.selleria.grenzland.Grenzland;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Setzt die Fläche einer Person zurück: alle Spalten, die auf die Person eingetragen
 * stehen, werden wieder gesperrt; was darauf gebaut ist, bleibt in der Welt.
 */
public final class LandReset {
    /**
     * Static helpers only; no instances.
     */
    private LandReset(){}

    /** Findet eine Person über ihren letzten Spielernamen, online oder offline. */
    private static UUID find(MinecraftServer server, String name){
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if(online != null) return online.getUUID();
        for(var e : GrenzlandState.get(server).playerNames().entrySet())
            if(e.getValue().equalsIgnoreCase(name)){
                try { return UUID.fromString(e.getKey()); }
                catch(IllegalArgumentException ignored){ return null; }
            }
        return null;
    }

    /** Wieviele Blöcke dieser Fläche wären betroffen – zur Ansage vor der Bestätigung. */
    public static int preview(CommandSourceStack source, String name){
        // The 0 result tells the command dispatcher that nothing was done.
        if(Rights.protectsAdmin(source, name)) return 0;
        MinecraftServer server = source.getServer();
        UUID player = find(server, name);
        if(player == null){
            source.sendFailure(Component.translatableWithFallback("grenzland.reset.unknown", "Spieler %s ist hier nicht bekannt.", name));
            return 0;
        }
        GrenzlandState state = GrenzlandState.get(server);
        String shown = state.playerName(player.toString());
        MutableComponent dims = Component.empty();
        int total = 0;
        for(var e : state.borders().entrySet()){
            // Sums the length of `columnsOf` over all dimensions. Only dimensions with at least
            // one column are listed.
            int count = e.getValue().columnsOf(player.toString()).length;
            if(count > 0){
                // Strips only the `minecraft:` namespace, e.g. `minecraft:the_nether` becomes
                // `the_nether`; other namespaces are shown as they are.
                dims.append(Component.literal("\n  • " + e.getKey().replace("minecraft:", "") + ": " + count));
                total += count;
            }
        }
        // The lambda below needs an effectively final copy of the running total.
        final int blocks = total;
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.reset.preview",
                "Fläche von %s zurücksetzen: %s Blöcke werden wieder gesperrt.", shown, blocks)
                .withStyle(ChatFormatting.GOLD).append(dims.withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.reset.preview_info",
                "Was darauf gebaut ist, bleibt in der Welt, ist aber nicht mehr erreichbar. "
                + "Startpunkt und /rechte werden vergessen; beim nächsten Betreten wählt %s neu, wie weit vom Spawn er startet. "
                + "Inventar, Erfahrung und Aufgaben bleiben.", shown).withStyle(ChatFormatting.GRAY), false);
        // Built from the stored display name, or from the 8-character UUID prefix when none is
        // stored. `SuggestCommand` only puts it into the chat field, so the admin still has to
        // send it.
        String command = "/grenzland flaeche-zuruecksetzen " + shown + " bestaetigen";
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.reset.confirm", "[Ja, zurücksetzen]")
                .withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                         .withClickEvent(new ClickEvent.SuggestCommand(command))
                         .withHoverEvent(new HoverEvent.ShowText(Component.literal(command)))), false);
        return 1;
    }

    public static int run(CommandSourceStack source, String name){
        if(Rights.protectsAdmin(source, name)) return 0;
        MinecraftServer server = source.getServer();
        UUID player = find(server, name);
        if(player == null){
            source.sendFailure(Component.translatableWithFallback("grenzland.reset.unknown", "Spieler %s ist hier nicht bekannt.", name));
            return 0;
        }
        GrenzlandState state = GrenzlandState.get(server);
        String shown = state.playerName(player.toString());
        int total = 0;
        // `removeOwner` returns how many columns were released in that border. The borders are
        // changed through the read-only map view, which does not mark the state dirty, so
        // `setDirty` is called explicitly.
        for(DimBorder border : state.borders().values())
            total += border.removeOwner(player.toString());
        state.setDirty();
        // Heime und /rechte vergessen, Startwahl neu anstoßen.
        state.removeHomes(player);
        // This flag makes an offline player choose a start again at the next login.
        state.setStartReset(player, true);
        AreaRights.get(server).removeOwner(player);
        final int removed = total;
        Grenzland.LOGGER.info("Fläche von {} zurückgesetzt: {} Spalten gesperrt (durch {})",
                shown, removed, source.getTextName());
        // Looks the player up by UUID. An online player is restarted at once; otherwise the flag
        // set above takes effect later.
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if(online != null){
            online.sendSystemMessage(Component.translatableWithFallback("grenzland.reset.you", "Ein Admin hat deine Fläche zurückgesetzt – wähle jetzt neu, wo du starten möchtest.").withStyle(ChatFormatting.GOLD));
            StartAreas.restart(online);
        }
        // The `true` argument also broadcasts the result to other operators. The trailing part of
        // the message differs for online and offline players.
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.reset.done", "Fläche von %s zurückgesetzt: %s Blöcke gesperrt. %s",
                shown, removed, online != null ? Component.translatableWithFallback("grenzland.reset.done_online", "Die Startwahl läuft jetzt.") : Component.translatableWithFallback("grenzland.reset.done_offline", "Beim nächsten Betreten wählt er seinen Start neu.")).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}
