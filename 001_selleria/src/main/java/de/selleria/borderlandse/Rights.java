/*
 * Decides who may do what by reading vanilla permission levels from command sources and the ops
 * list, plus a case-insensitive name list from GrenzlandConfig. Command code calls the checks, and
 * restrictOp tightens /op and /deop once the commands are registered. grantAdmin and revokeAdmin
 * change the ops list, and revokeAdmin also clears the admin marker in SeState. onJoin raises
 * listed names to level 4 when they connect.
 */
package de.selleria.borderlandse;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import de.selleria.borderlandse.mixin.CommandNodeAccessor;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.ServerOpListEntry;

/** Wer etwas darf: Admin- und Owner-Prüfungen, Server-Admins aus der Config,
 *  Vergabe und Entzug von Admin-Rechten sowie Auto-op beim Join. */
public final class Rights {
    private Rights() {}

    /** /op und /deop sind zusätzlich nur für Stufe 4 (OWNERS) erlaubt. */
    public static void restrictOp(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The existing requirement is kept and combined with level 4, so both must pass. A command
        // that is not registered yet is skipped, so this has an effect only after the vanilla
        // commands exist.
        for (String name : new String[] {"op", "deop"}) {
            CommandNode<CommandSourceStack> node = dispatcher.getRoot().getChild(name);
            if (node == null) continue;
            Predicate<CommandSourceStack> old = node.getRequirement();
            Predicate<CommandSourceStack> owner = Commands.hasPermission(Commands.LEVEL_OWNERS);
            ((CommandNodeAccessor) node).bse$setRequirement(old.and(owner));
        }
    }

    public static boolean isOwner(CommandSourceStack s) {
        return Commands.hasPermission(Commands.LEVEL_OWNERS).test(s);
    }

    public static boolean isAdmin(CommandSourceStack s) {
        return Commands.hasPermission(Commands.LEVEL_ADMINS).test(s);
    }

    /** Schutz für Server-Admins: nur Stufe-4-Quellen dürfen sie als Ziel haben.
     *  {@code true} = blockiert, Fehlermeldung wurde gesendet. */
    public static boolean protectsAdmin(CommandSourceStack s, String targetName) {
        // A null target never blocks. Otherwise a listed server admin can only be targeted by a
        // level 4 source. A true result means the failure message was already sent and the caller
        // should stop.
        if (targetName != null && isServerAdminName(targetName) && !isOwner(s)) {
            s.sendFailure(Component.literal(targetName + " ist Server-Admin – das kann nur er selbst."));
            return true;
        }
        return false;
    }

    // -- Server-Admins --

    /** Steht der Name (ohne Groß-/Kleinschreibung) in der Server-Admin-Liste der Config? */
    public static boolean isServerAdminName(String name) {
        // An empty list means nobody is a server admin. A null name matches nothing, because
        // equalsIgnoreCase returns false for null.
        for (String a : GrenzlandConfig.get().serverAdmins) {
            if (a.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public static boolean isServerAdmin(ServerPlayer p) {
        // Die Namensliste zählt nur auf Servern mit Authentifizierung.
        var server = p.level().getServer();
        // Without authentication only a real level 4 counts. With authentication, a listed name is
        // enough even before onJoin has opped the player.
        return (server.usesAuthentication() && isServerAdminName(p.getName().getString()))
                || isOwner(p.createCommandSourceStack());
    }

    // -- Admin-Rechte per Befehl --

    /** Effektive Vanilla-Stufe (nicht-opped Spieler = ALL). */
    private static PermissionLevel levelOf(MinecraftServer srv, NameAndId account) {
        // A missing ops entry means the player is not opped at all.
        var op = srv.getPlayerList().getOps().get(account);
        return op == null ? PermissionLevel.ALL : op.permissions().level();
    }

    /** Vergibt Stufe 3 (ADMIN) ohne Spielerlimit-Bypass. {@code true} wenn neu vergeben. */
    public static boolean grantAdmin(MinecraftServer srv, NameAndId account) {
        // Level 3 or 4 returns false without touching the ops list, so a level 4 player is never
        // lowered to 3.
        if (levelOf(srv, account).isEqualOrHigherThan(PermissionLevel.ADMINS)) return false; // schon ≥3
        srv.getPlayerList().op(account, Optional.of(LevelBasedPermissionSet.ADMIN), Optional.of(false));
        Grenzland.LOGGER.info("Admin-Rechte (ohne /op) für {}", account.name());
        return true;
    }

    /** Entzieht Rechte unterhalb von Stufe 4; Stufe 4 bleibt unangetastet.
     *  Erfolg = {@code null}, sonst die Fehlermeldung. */
    public static Component revokeAdmin(MinecraftServer srv, NameAndId account) {
        // Only level 4 is protected. Every lower level, including a player who is not opped, falls
        // through to deop.
        if (levelOf(srv, account) == PermissionLevel.OWNERS) {
            return Component.literal(account.name() + " ist Server-Admin (Stufe 4) – das geht nur über die Konsole mit deop.");
        }
        srv.getPlayerList().deop(account);
        // The SeState granted-admin marker is cleared together with the op entry, so both agree
        // after a revoke.
        SeState.get(srv).setGrantedAdmin(account.id(), false);
        return null;
    }

    // -- Auto-op beim Join --

    public static void onJoin(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // Runs only when the config enables it, on a dedicated server that authenticates names.
        if (!GrenzlandConfig.get().autoOpServerAdmins || !server.isDedicatedServer() || !server.usesAuthentication()) return;
        if (!isServerAdminName(p.getName().getString())) return;
        NameAndId account = new NameAndId(p.getGameProfile());
        // A player already at level 4 gets no new op entry and no message, so the greeting appears
        // only when the level is actually raised.
        if (levelOf(server, account) == PermissionLevel.OWNERS) return;
        // Level 4 is given with the player-limit bypass, unlike grantAdmin, which passes false.
        server.getPlayerList().op(account, Optional.of(LevelBasedPermissionSet.OWNER), Optional.of(true));
        p.sendSystemMessage(Component.literal("Du bist Server-Admin: volle Rechte (Stufe 4) sind aktiv.")
                .withStyle(ChatFormatting.GOLD));
        Grenzland.LOGGER.info("Server-Admin {} hat Stufe 4 bekommen", account.name());
    }
}
