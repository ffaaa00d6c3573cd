/*
 * Registers the mod's chat commands in the Brigadier dispatcher and holds the handlers those
 * commands call. Most handlers first resolve the executing player with getPlayerOrException, so
 * they fail with a command error when run from the console. They then hand the work to the border,
 * item, quest and web classes, report back through translatable messages, and return a count that
 * Brigadier passes on as the command result. Some top-level commands and every /grenzland
 * subcommand except status, shop and buch are gated, either by Rights.isAdmin or by the gamemaster
 * permission level.
 */
package de.selleria.grenzland;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.selleria.borderlandse.Rights;
import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.LandReset;
import de.selleria.grenzland.border.LandSale;
import de.selleria.grenzland.border.PlayerForget;
import de.selleria.grenzland.border.RightsMenu;
import de.selleria.grenzland.border.StartAreas;
import de.selleria.grenzland.border.StartChoice;
import de.selleria.grenzland.border.TerminalMenu;
import de.selleria.grenzland.item.Gluecksrad;
import de.selleria.grenzland.item.GuideBook;
import de.selleria.grenzland.item.ModItems;
import de.selleria.grenzland.item.RewardBagItem;
import de.selleria.grenzland.item.ShopMenu;
import de.selleria.grenzland.quest.QuestRewards;
import de.selleria.grenzland.web.LiveConsent;
import de.selleria.grenzland.web.WebBridge;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GrenzlandCommands {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private GrenzlandCommands() {}

    /**
     * Builds every command tree on the given dispatcher. The selection decides whether commands
     * meant only for dedicated servers are added, and several other classes add their own commands
     * to the same dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d,
                                Commands.CommandSelection sel) {
        // The ban command is registered only when the selection includes dedicated servers, so it
        // is not added in other environments such as a singleplayer world.
        if (sel.includeDedicated) Bans.registerCommand(d);
        // /terminal: ohne Argument das eigene Terminal, mit Spielername das
        // des genannten Spielers. Vorschlaege kommen aus TerminalMenu.players.
        d.register(literal("terminal")
            .executes(ctx -> terminal(ctx.getSource(), null))
            .then(argument("spieler", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    // Suggestions depend on who is asking, so a source without a player, such as
                    // the console, gets an empty suggestion list instead of an error.
                    var viewer = ctx.getSource().getPlayer();
                    if (viewer == null) return builder.buildFuture();
                    var players = TerminalMenu.players(ctx.getSource().getServer(), viewer);
                    // Each entry's value is offered as the name. The same list is searched by
                    // value in terminal(), so every suggested name is also accepted there.
                    return SharedSuggestionProvider.suggest(players.stream().map(Map.Entry::getValue), builder);
                })
                .executes(ctx -> terminal(ctx.getSource(), StringArgumentType.getString(ctx, "spieler")))));
        StartChoice.registerCommand(d);
        LandSale.registerCommands(d);
        d.register(literal("gluecksrad").executes(ctx -> Gluecksrad.open(ctx.getSource().getPlayerOrException())));
        d.register(literal("shop").executes(ctx -> shop(ctx.getSource())));
        // /live: ohne Argument, "an" oder "aus" – die Auswertung macht LiveConsent.
        d.register(literal("live")
            .executes(ctx -> LiveConsent.command(ctx.getSource().getPlayerOrException(), null))
            .then(literal("an").executes(ctx ->
                LiveConsent.command(ctx.getSource().getPlayerOrException(), true)))
            .then(literal("aus").executes(ctx ->
                LiveConsent.command(ctx.getSource().getPlayerOrException(), false))));
        // Gebietsrechte: jeder oeffnet die eigenen per GUI, Gamemaster
        // koennen per Spielername die GUI eines anderen oeffnen.
        d.register(literal("rechte")
            .executes(ctx -> rights(ctx.getSource(), null))
            .then(argument("spieler", StringArgumentType.word())
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> rights(ctx.getSource(), StringArgumentType.getString(ctx, "spieler")))));
        d.register(literal("buch").executes(ctx -> GuideBook.command(ctx.getSource().getPlayerOrException())));
        // Englischer Alias fuer /buch.
        d.register(literal("guide").executes(ctx -> GuideBook.command(ctx.getSource().getPlayerOrException())));
        // The root literal has no executes of its own, so plain /grenzland is rejected and a
        // subcommand must be given. For flaeche-zuruecksetzen and spieler-loeschen, the form
        // without bestaetigen only calls preview, and the change itself runs only with the extra
        // bestaetigen literal.
        d.register(literal("grenzland")
            .then(literal("status").executes(ctx -> status(ctx.getSource())))
            .then(literal("shop").executes(ctx -> shop(ctx.getSource())))
            .then(literal("buch").executes(ctx -> GuideBook.command(ctx.getSource().getPlayerOrException())))
            .then(literal("gluecksrad").requires(Rights::isAdmin)
                .then(argument("spieler", EntityArgument.players())
                    .executes(ctx -> Gluecksrad.giveFree(EntityArgument.getPlayers(ctx, "spieler")))))
            .then(literal("flaeche-zuruecksetzen").requires(Rights::isAdmin)
                .then(argument("spieler", StringArgumentType.word())
                    .executes(ctx -> LandReset.preview(ctx.getSource(), StringArgumentType.getString(ctx, "spieler")))
                    .then(literal("bestaetigen")
                        .executes(ctx -> LandReset.run(ctx.getSource(), StringArgumentType.getString(ctx, "spieler"))))))
            .then(literal("spieler-loeschen").requires(Rights::isAdmin)
                .then(argument("spieler", StringArgumentType.word())
                    .executes(ctx -> PlayerForget.preview(ctx.getSource(), StringArgumentType.getString(ctx, "spieler")))
                    .then(literal("bestaetigen")
                        .executes(ctx -> PlayerForget.run(ctx.getSource(), StringArgumentType.getString(ctx, "spieler"))))))
            .then(literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("groesse", IntegerArgumentType.integer(1, 4))
                    .executes(ctx -> give(ctx.getSource(), new ItemStack(
                        ModItems.expander(IntegerArgumentType.getInteger(ctx, "groesse")))))))
            // Gibt einen Belohnungsbeutel.
            .then(literal("beutel").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> give(ctx.getSource(), RewardBagItem.create())))
            // Gebiet im Radius um die eigene Position freischalten, ohne dafuer
            // Quests zu erledigen.
            .then(literal("unlock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("radius", IntegerArgumentType.integer(0, 64))
                    .executes(ctx -> unlock(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
            .then(literal("reset").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> reset(ctx.getSource())))
            // GM-only: Spieler und alle seine Grenzland-Erfolge zuruecksetzen.
            .then(literal("neustart").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> restart(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
                .then(argument("spieler", EntityArgument.players())
                    .executes(ctx -> restart(ctx.getSource(), EntityArgument.getPlayers(ctx, "spieler")))))
            // Web-Schnittstelle: Status anzeigen oder sofort senden.
            .then(literal("web").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> webStatus(ctx.getSource()))
                .then(literal("senden").executes(ctx -> {
                    // If the bridge is disabled, nothing is pushed, and the call falls through to
                    // webStatus, which reports the failure and returns 0.
                    if (!WebBridge.enabled()) return webStatus(ctx.getSource());
                    WebBridge.forcePush();
                    ctx.getSource().sendSuccess(
                        () -> Component.translatable("grenzland.cmd.web_sending"), false);
                    return 1;
                })))
        // GM-only: Konfiguration neu einlesen, ohne Server-Neustart.
        .then(literal("reload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .executes(ctx -> {
                // This is attached to the /grenzland root, next to web rather than under it. The
                // true flag also broadcasts the confirmation to other operators.
                GrenzlandConfig.load();
                ctx.getSource().sendSuccess(
                    () -> Component.translatable("grenzland.cmd.reloaded"), true);
                return 1;
            })));
    }

    /** Zeigt Ziel-URL, Status und die Zeit seit dem letzten erfolgreichen
     *  Senden der Web-Schnittstelle. */
    private static int webStatus(CommandSourceStack source) {
        // A disabled bridge is reported as a failure with result 0, so the target URL and status
        // are not shown.
        if (!WebBridge.enabled()) {
            source.sendFailure(Component.translatable("grenzland.cmd.web_off"));
            return 0;
        }
        // A last-success time of 0 means the bridge has never sent anything. Otherwise the elapsed
        // milliseconds are integer-divided into whole seconds, so 125400 ms is shown as 125.
        long last = WebBridge.lastSuccess();
        var ago = last == 0 ? Component.translatable("grenzland.cmd.web_never")
            : Component.translatable("grenzland.cmd.web_seconds",
                (System.currentTimeMillis() - last) / 1000);
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.web_status",
            GrenzlandConfig.get().webUrl, WebBridge.status(), ago), false);
        return 1;
    }

    /**
     * Returns 1 as soon as the menu is opened. Without a player, getPlayerOrException throws a
     * command error instead.
     */
    private static int shop(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ShopMenu.open(source.getPlayerOrException());
        return 1;
    }

    // /rechte: ohne Argument die eigenen Rechte, mit Spielername die eines
    // bekannten Spielers, beides als GUI.
    private static int rights(CommandSourceStack source, String name)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A player is required even when another player's rights are viewed, because that player
        // is the one who sees the GUI.
        var player = source.getPlayerOrException();
        if (name == null) {
            RightsMenu.open(player, player.getUUID(), player.getName().getString());
            return 1;
        }
        // Names are matched case-insensitively against the stored name table, and the first match
        // in iteration order wins. Keys must be UUID strings, because they are parsed with
        // UUID.fromString.
        for (var e : GrenzlandState.get(source.getServer()).playerNames().entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                RightsMenu.open(player, UUID.fromString(e.getKey()), e.getValue());
                return 1;
            }
        }
        // The fallback text is shown when the client has no translation for the key. The entered
        // name fills %s.
        source.sendFailure(Component.translatableWithFallback("grenzland.rights.unknown",
            "Spieler %s ist nicht bekannt.", name));
        return 0;
    }

    // /terminal: eigenes Terminal, wenn kein Name angegeben ist, sonst das des
    // genannten Spielers.
    private static int terminal(CommandSourceStack source, String name)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A null name opens the caller's own terminal, and null is passed for both the target id
        // and the target name.
        var player = source.getPlayerOrException();
        if (name == null) {
            TerminalMenu.open(player, null, null);
            return 1;
        }
        // Das eigene Pult gehoert nicht hierher: das stellt man mit /rechte ein.
        if (name.equalsIgnoreCase(player.getName().getString())) {
            source.sendFailure(Component.translatableWithFallback("grenzland.terminal.self",
                "Das bist du selbst \u2013 deine Gebietsrechte stellst du mit /rechte ein."));
            return 0;
        }
        // Only players returned by TerminalMenu.players can be opened. The entry key is passed as
        // the target and the entry value as the display name.
        for (var e : TerminalMenu.players(source.getServer(), player)) {
            if (e.getValue().equalsIgnoreCase(name)) {
                TerminalMenu.open(player, e.getKey(), e.getValue());
                return 1;
            }
        }
        source.sendFailure(Component.translatableWithFallback("grenzland.rights.unknown",
            "Spieler %s ist nicht bekannt.", name));
        return 0;
    }

    private static int status(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = source.getPlayerOrException();
        // There may be no border for the current dimension, and then the size is reported as 0.
        DimBorder b = BorderManager.get(player.level());
        int size = b == null ? 0 : b.size();
        int done = QuestRewards.completedQuests(source.getServer(), player);
        int total = QuestRewards.totalQuests(source.getServer());
        // Both values are derived only from the completed-quest count, using tier numbers 2 and 3.
        int toAllfarben = QuestRewards.untilTier(done, 2);
        int toAnker = QuestRewards.untilTier(done, 3);
        int chests = GrenzlandState.get(source.getServer()).getChestsOpened(player.getUUID());
        int startarea = StartAreas.areaSize(player);
        java.util.List<String> partners = StartAreas.partners(source.getServer(), player.getUUID());
        // The first line carries five arguments in this order: border size, completed quests,
        // total quests, and the two results from untilTier.
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.status",
            size, done, total, toAllfarben, toAnker), false);
        // When there are no partners, the plain area message is used. Otherwise the partner names
        // are joined with ", " into the shared-area message.
        source.sendSuccess(() -> partners.isEmpty()
            ? Component.translatable("grenzland.cmd.status_area", startarea)
            : Component.translatable("grenzland.cmd.status_shared", startarea,
                String.join(", ", partners)), false);
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.status_chests", chests), false);
        return 1;
    }

    /**
     * Gives the stack to the executing player and broadcasts the item's name to operators.
     */
    private static int give(CommandSourceStack source, ItemStack stack)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = source.getPlayerOrException();
        // The name is read before insertion, because inserting into the inventory can use up the
        // stack.
        var name = stack.getHoverName();
        // Puts the stack into the inventory, and any part that does not fit is dropped at the
        // player.
        player.getInventory().placeItemBackInInventory(stack);
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.given", name), true);
        return 1;
    }

    /**
     * Unlocks a square of cells centred on the player's floored block position. The square is
     * (2r+1) cells wide, so radius 0 unlocks one cell and radius 64 covers 129 × 129 = 16641
     * cells.
     */
    private static int unlock(CommandSourceStack source, int radius)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = source.getPlayerOrException();
        var level = player.level();
        int cx = net.minecraft.util.Mth.floor(player.getX());
        int cz = net.minecraft.util.Mth.floor(player.getZ());
        String owner = player.getUUID().toString();
        // getOrInit is given the player's position and id as owner, so a border exists for the
        // dimension before any cells are added.
        DimBorder b = de.selleria.grenzland.border.BorderManager.getOrInit(level, cx, cz, player.getY(), owner);
        // Startgebiet-Stand vor dem Freischalten, fuer die Zusammenlege-Meldung.
        var state = GrenzlandState.get(source.getServer());
        // The home components are taken before any cell is added, so announceMerge can compare the
        // state before and after the unlock.
        var known = StartAreas.homeComponents(state, BorderManager.dimKey(level), b);
        var added = new it.unimi.dsi.fastutil.longs.LongArrayList();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int x = cx + dx, z = cz + dz;
                // Only cells that add reports as new are collected, as packed keys. Cells that
                // were already unlocked are not counted.
                if (b.add(x, z, owner)) added.add(DimBorder.key(x, z));
            }
        }
        // Gets the newly added keys and uses them to fill enclosed areas.
        de.selleria.grenzland.border.BorderManager.fillEnclosed(b, added, owner);
        // Marks the saved state as changed so the new cells are written to disk.
        state.setDirty();
        if (!added.isEmpty())
            StartAreas.announceMerge(level, b, known, added.getLong(0), player.getY());
        int total = added.size();
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.unlocked", total), true);
        // Returns the size of the added list, so the result is 0 when the whole area was already
        // unlocked.
        return total;
    }

    /**
     * For each target, clears the stored mod state and revokes every completed criterion of each
     * advancement in the grenzland namespace. Returns the number of affected quests summed over
     * all targets, for example 3 + 5 = 8 for two players.
     */
    private static int restart(CommandSourceStack source,
                               java.util.Collection<ServerPlayer> targets) {
        var state = GrenzlandState.get(source.getServer());
        int totalDone = 0;
        for (ServerPlayer t : targets) {
            state.resetPlayer(t.getUUID());
            // Alle Erfolge des Mods entziehen; gezaehlt werden nur Quests.
            int done = 0;
            for (var h : source.getServer().getAdvancements().getAllAdvancements()) {
                if (!h.id().getNamespace().equals("grenzland")) continue;
                // The completed criteria are copied first, so revoking them does not change the
                // collection that is being iterated.
                var completed = new java.util.ArrayList<String>();
                t.getAdvancements().getOrStartProgress(h).getCompletedCriteria()
                    .forEach(completed::add);
                for (String crit : completed) t.getAdvancements().revoke(h, crit);
                // A quest counts when at least one of its criteria was completed, even if the
                // quest was not finished. Advancements that are not quests are revoked but not
                // counted.
                if (!completed.isEmpty()
                    && de.selleria.grenzland.quest.QuestRewards.isQuest(h)) done++;
            }
            // done changes inside the loop, so the lambda needs an effectively final copy of it.
            int finalDone = done;
            Component who = t.getDisplayName();
            source.sendSuccess(() -> Component.translatable("grenzland.cmd.neustart", who, finalDone), true);
            totalDone += done;
        }
        return totalDone;
    }

    private static int reset(CommandSourceStack source)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = source.getPlayerOrException();
        // Resets the border at the player's floored X and Z position with the player's id as
        // owner. The result is always 1, however much was changed.
        de.selleria.grenzland.border.BorderManager.reset(player.level(),
            net.minecraft.util.Mth.floor(player.getX()), net.minecraft.util.Mth.floor(player.getZ()),
            player.getY(), player.getUUID().toString());
        source.sendSuccess(() -> Component.translatable("grenzland.cmd.reset"), true);
        return 1;
    }
}
