/*
 * Registers the server's Brigadier chat commands and implements their handlers, which read and
 * change persistent state in SeState and GrenzlandState and report back through the command
 * source. Each branch is gated by a Rights predicate, so players without the right can neither see
 * nor run it. Most handlers share one pattern: resolve the input, call a helper that returns a
 * problem Component or false, then send a failure and return 0, or send a success and return 1 or
 * a count. The request flow ties antrag, antragLine, antraege, antragDone and onJoin together:
 * streamers file numbered requests, online server admins get clickable lines, and the owner marks
 * them done by number.
 */
package de.selleria.borderlandse;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.selleria.borderlandse.events.Events;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.item.GuideBook;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;

/**
 * Registriert die Befehle dieses Servers.
 */
public final class SeCommands {

    /** Zeiten in deutscher Schreibweise, in der MEZ/MESZ — unabhängig von der Zeitzone des Rechners. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM. HH:mm", Locale.GERMANY)
            .withZone(ZoneId.of("Europe/Berlin"));

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private SeCommands() {
    }

    /**
     * Builds the whole command tree once. The register calls return root nodes that later aliases
     * and redirects reuse, so "befehl", "admin" and "antrag" must be registered before their
     * variants. Each requires predicate is checked per source, so a gated branch is hidden from
     * sources that fail it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // /befehl – die Übersicht aller Befehle
        var befehl = d.register(literal("befehl").executes(c -> befehl(c.getSource())));
        // Both aliases get the same executor as their fallback. "befehl" has no children, so alias
        // adds no redirect here, and "/Befehl" and "/befehle" print the overview through the
        // fallback alone.
        alias(d, "Befehl", befehl, c -> befehl(c.getSource()));
        alias(d, "befehle", befehl, c -> befehl(c.getSource()));

        // /buch streamer|admin – die Bücher für Streamer und Owner; /Buch – das Handbuch für alle
        d.register(literal("buch")
                .then(literal("streamer").requires(Rights::isAdmin)
                        .executes(c -> Books.giveStreamerBook(c.getSource().getPlayerOrException(), true) ? 1 : 0))
                .then(literal("admin").requires(Rights::isOwner)
                        .executes(c -> Books.giveAdminBook(c.getSource().getPlayerOrException(), true) ? 1 : 0)));
        // Literals are case-sensitive, so "Buch" is a root separate from "buch". It needs no
        // rights and hands out the guide book, while "buch" itself only has the gated streamer and
        // admin branches.
        d.register(literal("Buch").executes(c -> GuideBook.command(c.getSource().getPlayerOrException())));

        // /admin – Spielern per Befehl Streamer-Rechte geben (nur der Owner darf das)
        var admin = d.register(literal("admin").requires(Rights::isOwner)
                .then(literal("liste").executes(c -> adminList(c.getSource())))
                .then(literal("entfernen").then(argument("name", StringArgumentType.word())
                        .suggests(SeCommands::knownNames)
                        .executes(c -> adminRemove(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(argument("name", StringArgumentType.word()).suggests(SeCommands::knownNames)
                        .executes(c -> adminGive(c.getSource(), StringArgumentType.getString(c, "name")))));
        // The redirect continues parsing in the children of the "admin" node, so "/Admin liste"
        // behaves like "/admin liste". The owner check is repeated because parsing through the
        // redirect never passes the requires of the "admin" node itself. "/Admin" alone has no
        // executor, so it does not parse.
        d.register(literal("Admin").requires(Rights::isOwner).redirect(admin));

        // /antrag <text> – Streamer geben einen Antrag an den Server-Admin
        var antrag = d.register(literal("antrag").requires(Rights::isAdmin)
                .then(argument("text", StringArgumentType.greedyString())
                        .executes(c -> antrag(c.getSource(), StringArgumentType.getString(c, "text")))));
        // Same pattern as "Admin". Because the text argument is greedy, "/Antrag Spawn schützen"
        // passes "Spawn schützen" as the whole text.
        d.register(literal("Antrag").requires(Rights::isAdmin).redirect(antrag));

        // /antraege [alle] – offene (oder alle) Anträge; /antraege erledigt <nr>
        d.register(literal("antraege").requires(Rights::isOwner)
                .executes(c -> antraege(c.getSource(), false))
                .then(literal("alle").executes(c -> antraege(c.getSource(), true)))
                .then(literal("erledigt").then(argument("nr", IntegerArgumentType.integer(1))
                        .executes(c -> antragDone(c.getSource(), IntegerArgumentType.getInteger(c, "nr"))))));

        // /streamer – Liste für alle; hinzufuegen, entfernen, farbe und tp nur für den Owner
        d.register(literal("streamer")
                .executes(c -> streamerList(c.getSource()))
                .then(literal("hinzufuegen").requires(Rights::isOwner)
                        .then(argument("name", StringArgumentType.word()).suggests(SeCommands::knownNames)
                                .executes(c -> streamerAdd(c.getSource(), StringArgumentType.getString(c, "name"), null))
                                .then(argument("farbe", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                TeamColors.PALETTE.stream().map(TeamColors.Named::key), b))
                                        .executes(c -> streamerAdd(c.getSource(),
                                                StringArgumentType.getString(c, "name"),
                                                StringArgumentType.getString(c, "farbe"))))))
                .then(literal("entfernen").requires(Rights::isOwner)
                        .then(argument("name", StringArgumentType.word()).suggests(SeCommands::streamerNames)
                                .executes(c -> streamerRemove(c.getSource(), StringArgumentType.getString(c, "name")))))
                .then(literal("farbe").requires(Rights::isOwner)
                        .then(argument("name", StringArgumentType.word()).suggests(SeCommands::streamerNames)
                                .then(argument("farbe", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                TeamColors.PALETTE.stream().map(TeamColors.Named::key), b))
                                        .executes(c -> streamerColor(c.getSource(),
                                                StringArgumentType.getString(c, "name"),
                                                StringArgumentType.getString(c, "farbe"))))))
                .then(literal("tp").requires(Rights::isOwner)
                        .then(argument("name", StringArgumentType.word()).suggests(SeCommands::streamerNames)
                                .executes(c -> streamerTp(c.getSource(), StringArgumentType.getString(c, "name"))))));
        // /nether – Status für alle; oeffnen und in <stunden> nur für den Owner
        d.register(literal("nether").executes(c -> {
            // The status is built lazily in the supplier. The false flag keeps it to the caller
            // only.
            c.getSource().sendSuccess(() -> NetherGate.status(c.getSource().getServer()), false);
            // Returning 1 reports success to Brigadier. The other nether branches follow the same
            // pattern.
            return 1;
        }).then(literal("oeffnen").requires(Rights::isOwner).executes(c -> {
            // Opens the gate at once. The true flag on the next line also lets the confirmation
            // reach other operators and the log, as vanilla admin commands do.
            NetherGate.open(c.getSource().getServer());
            c.getSource().sendSuccess(() -> Component.literal("Nether geöffnet."), true);
            return 1;
        })).then(literal("in").requires(Rights::isOwner)
                .then(argument("stunden", DoubleArgumentType.doubleArg(0, 24 * 60)).executes(c -> {
                    // The argument type limits stunden to 0 to 1440 (24 * 60, so at most sixty
                    // days). setOpenIn therefore never gets a negative or larger value, while
                    // fractions such as 1.5 are accepted.
                    NetherGate.setOpenIn(c.getSource().getServer(), DoubleArgumentType.getDouble(c, "stunden"));
                    // Echoes the freshly computed status, so the owner sees the resulting opening
                    // time rather than the raw input.
                    c.getSource().sendSuccess(() -> NetherGate.status(c.getSource().getServer()), true);
                    return 1;
                }))));

        // /ereignis – Anfragen zu den Ereignissen; die Gruppen-Anzeige für Streamer, das Starten für den Owner
        d.register(literal("ereignis").executes(c -> eventStatus(c.getSource()))
                .then(literal("gruppen").requires(Rights::isAdmin)
                        .executes(c -> eventGroups(c.getSource())))
                .then(literal("starten").requires(Rights::isOwner)
                        .then(argument("typ", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider
                                        .suggest(Events.TYPES, b))
                                .executes(c -> eventStart(c.getSource(),
                                        StringArgumentType.getString(c, "typ"))))));

        // /grenzland rabatt – zeitlich begrenzter Shop-Rabatt für Spieler, nur für Gamemaster
        d.register(literal("grenzland")
                .then(literal("rabatt").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(argument("spieler", EntityArgument.players())
                                .then(argument("prozent", IntegerArgumentType.integer(1, 90))
                                        .then(argument("minuten", IntegerArgumentType.integer(1, 60 * 24 * 7))
                                                .executes(c -> discount(c.getSource(),
                                                        EntityArgument.getPlayers(c, "spieler"),
                                                        IntegerArgumentType.getInteger(c, "prozent"),
                                                        IntegerArgumentType.getInteger(c, "minuten"))))))));
    }

    /** Registriert einen weiteren Namen für einen Befehl; leitet auf das Ziel um, wenn es Unterbefehle hat. */
    private static void alias(CommandDispatcher<CommandSourceStack> d, String name,
                              com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> target,
                              com.mojang.brigadier.Command<CommandSourceStack> fallback) {
        // The alias carries its own executor, so the bare alias works even when no redirect is
        // added.
        var node = literal(name).executes(fallback);
        // A redirect is only useful when the target has subcommands. For a childless target the
        // executor is enough, and only the bare alias is accepted.
        if (!target.getChildren().isEmpty()) node.redirect(target);
        // Registered as its own root literal. Names are case-sensitive, which is why "Befehl"
        // needs an entry next to "befehl".
        d.register(node);
    }

    /** Bekannte Spielernamen zur Auswahl anbieten, inklusive gerade Online-Spieler. */
    private static java.util.concurrent.CompletableFuture<Suggestions> knownNames(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        // Starts from the stored player names in GrenzlandState, the values of that map, so
        // players seen before are offered even while offline.
        var s = GrenzlandState.get(c.getSource().getServer());
        java.util.List<String> names = new java.util.ArrayList<>(s.playerNames().values());
        // Online players are added only if their name is not in the list yet, which keeps out
        // duplicates. Example: stored ["Anna"] with Anna and Ben online gives ["Anna", "Ben"].
        for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers())
            if (!names.contains(p.getName().getString())) names.add(p.getName().getString());
        // suggest keeps only the names that match what the user has typed so far in the builder.
        return SharedSuggestionProvider.suggest(names, b);
    }

    /**
     * Offers only registered streamer names. entfernen, farbe and tp use it, so the suggestions
     * match names that SeState.streamer can look up.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> streamerNames(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        return SharedSuggestionProvider.suggest(SeState.get(c.getSource().getServer()).streamers()
                .stream().map(SeState.Streamer::name), b);
    }

    private static int befehl(CommandSourceStack source) {
        // Both rights flags are computed once and passed to CommandCatalog.visible, which decides
        // per entry whether this caller gets to see it.
        boolean admin = Rights.isAdmin(source);
        boolean owner = Rights.isOwner(source);
        source.sendSuccess(() -> Component.literal("━━ Befehle auf diesem Server ━━ (Klick = in die Chatzeile)")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        // Walks the Who values in declaration order, so the group headings always appear in that
        // order. Entries are filtered per group.
        for (CommandCatalog.Who who : CommandCatalog.Who.values()) {
            var entries = CommandCatalog.ALL.stream()
                    .filter(e -> e.who() == who && CommandCatalog.visible(e, admin, owner)).toList();
            // A group whose entries are all hidden gets no heading at all, so no empty sections
            // are printed.
            if (entries.isEmpty()) continue;
            source.sendSuccess(() -> Component.literal("» " + who.title).withStyle(ChatFormatting.YELLOW), false);
            for (var e : entries) {
                // The usage text is clickable. SuggestCommand only puts e.suggest() into the chat
                // line and does not run it. Hovering shows the description and the mod name.
                MutableComponent line = Component.literal("  " + e.usage())
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                                .withClickEvent(new ClickEvent.SuggestCommand(e.suggest()))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Component.literal(e.text() + "\nMod: " + e.mod()))))
                        .append(Component.literal(" – " + e.text()).withStyle(ChatFormatting.GRAY));
                // line is effectively final, so the supplier can capture it. Each entry goes out
                // as a separate chat message.
                source.sendSuccess(() -> line, false);
            }
        }
        // Always returns 1, even when a group or the whole list is empty.
        return 1;
    }

    private static int adminGive(CommandSourceStack source, String name) {
        MinecraftServer server = source.getServer();
        // resolve gives an empty result for a name it cannot match. The failure message says the
        // player must have been on the server once.
        var id = Streamers.resolve(server, name);
        if (id.isEmpty()) {
            source.sendFailure(Component.literal("Spieler „" + name + "“ ist unbekannt (er muss einmal auf dem Server gewesen sein)."));
            return 0;
        }
        // grantAdmin reports whether rights actually changed. The granted flag on the next line is
        // set in both cases, so a player who already had these rights is still recorded as
        // granted, which adminList shows as "per /admin".
        boolean changed = Rights.grantAdmin(server, id.get());
        SeState.get(server).setGrantedAdmin(id.get().id(), true);
        String shown = id.get().name();
        source.sendSuccess(() -> Component.literal(changed
                ? shown + " hat jetzt Streamer-Rechte (alles außer /op)."
                : shown + " hatte schon mindestens diese Rechte.").withStyle(ChatFormatting.GREEN), true);
        // The notice and the streamer book only go to the target if they are online right now. An
        // offline target gets neither at this point.
        ServerPlayer target = server.getPlayerList().getPlayer(id.get().id());
        if (target != null) {
            target.sendSystemMessage(Component.literal(
                    "Du hast jetzt Streamer-Rechte: fast alle Befehle, nur /op nicht. Alles: /befehl")
                    .withStyle(ChatFormatting.GOLD));
            Books.giveStreamerBook(target, false);
        }
        return 1;
    }

    private static int adminRemove(CommandSourceStack source, String name) {
        MinecraftServer server = source.getServer();
        var id = Streamers.resolve(server, name);
        if (id.isEmpty()) {
            source.sendFailure(Component.literal("Spieler „" + name + "“ ist unbekannt."));
            return 0;
        }
        // revokeAdmin returns null on success, or a Component saying why it refused. That
        // Component is passed on to the caller unchanged.
        Component problem = Rights.revokeAdmin(server, id.get());
        if (problem != null) {
            source.sendFailure(problem);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(id.get().name() + " hat keine Admin-Rechte mehr.")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int adminList(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        var s = SeState.get(server);
        source.sendSuccess(() -> Component.literal("Rechte auf diesem Server:").withStyle(ChatFormatting.GOLD), false);
        // The list comes from the server's op entries, not from SeState, so only players with an
        // op entry appear. Entries without a user are skipped.
        for (ServerOpListEntry entry : server.getPlayerList().getOps().getEntries()) {
            var id = entry.getUser();
            if (id == null) continue;
            // Maps the op level to a role text. 4 is the server admin and 3 is admin or streamer.
            // Any other level is printed as is, so 2 becomes "Stufe 2".
            int level = entry.permissions().level().id();
            String role = level >= 4 ? "Server-Admin (Stufe 4)"
                    : level == 3 ? "Admin/Streamer (Stufe 3, ohne /op)" : "Stufe " + level;
            // The streamer tag wins over the granted flag. A streamer who was also granted through
            // /admin shows only "– Streamer".
            String extra = Streamers.isStreamer(server, id.id()) ? " – Streamer"
                    : s.isGrantedAdmin(id.id()) ? " – per /admin" : "";
            source.sendSuccess(() -> Component.literal("  " + id.name() + ": " + role + extra)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int antrag(CommandSourceStack source, String text) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // getPlayerOrException throws for non-player sources such as the console, so only players
        // can file a request.
        ServerPlayer player = source.getPlayerOrException();
        String clean = text.strip();
        // The text is stripped first and then cut to 256 characters. A 300-character text keeps
        // its first 256.
        if (clean.length() > 256) clean = clean.substring(0, 256);
        // addAntrag stores the request and returns the record with its number. That record drives
        // the log line and every message below.
        var a = SeState.get(source.getServer()).addAntrag(player.getName().getString(), player.getUUID(), clean);
        Grenzland.LOGGER.info("Antrag Nr. {} von {}: {}", a.nr(), a.from(), a.text());
        // Counts how many online server admins got the request. The reply to the sender depends on
        // this count.
        int delivered = 0;
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            if (Rights.isServerAdmin(p)) {
                p.sendSystemMessage(antragLine(a));
                delivered++;
            }
        }
        // Copied into an effectively final variable so the reply lambda can read the count.
        int count = delivered;
        source.sendSuccess(() -> Component.literal("📨 Dein Antrag Nr. " + a.nr() + " ist beim Server-Admin"
                + (count > 0 ? " angekommen." : " – er sieht ihn, sobald er online kommt."))
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** Ein Antragseintrag mit Erledigt-Knopf zum Anklicken (Ausführen des Befehls). */
    static Component antragLine(SeState.Antrag a) {
        // The time is formatted from epoch milliseconds with TIME, so it shows Berlin time on any
        // machine. Done requests get a plain dark-green tick without a click action. Open ones get
        // a button that runs "/antraege erledigt <nr>" as the player who clicks, so that command's
        // owner check still applies.
        return Component.literal("📨 Antrag Nr. " + a.nr() + " von " + a.from() + " ("
                + TIME.format(java.time.Instant.ofEpochMilli(a.time())) + "): ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(a.text()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(a.done() ? "  ✔ erledigt" : "  [Erledigt]")
                        .withStyle(s -> a.done() ? s.withColor(ChatFormatting.DARK_GREEN)
                                : s.withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent.RunCommand("/antraege erledigt " + a.nr()))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Component.literal("Als erledigt markieren")))))
                // Knopf zum Antworten per privater Nachricht an den Antragsteller
                .append(Component.literal("  [Antworten]")
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                                .withClickEvent(new ClickEvent.SuggestCommand("/msg " + a.from() + " "))
                                .withHoverEvent(new HoverEvent.ShowText(
                                        Component.literal("Private Nachricht an " + a.from())))));
    }

    private static int antraege(CommandSourceStack source, boolean all) {
        // With all false, only requests that are not done are kept. The stored order is preserved.
        var list = SeState.get(source.getServer()).antraege().stream()
                .filter(a -> all || !a.done()).toList();
        if (list.isEmpty()) {
            source.sendSuccess(() -> Component.literal(all ? "Noch keine Anträge." : "Keine offenen Anträge.")
                    .withStyle(ChatFormatting.GRAY), false);
            // Returns 0 for an empty list, so the command's result shows that nothing was found.
            return 0;
        }
        // Nur die letzten 20 anzeigen
        for (var a : list.subList(Math.max(0, list.size() - 20), list.size()))
            source.sendSuccess(() -> antragLine(a), false);
        // Returns the full number of matching requests, even though at most the last 20 are shown.
        // With 25 open requests, entries 6 to 25 of the list are printed and 25 is returned.
        return list.size();
    }

    private static int antragDone(CommandSourceStack source, int nr) {
        // markDone returns false for an unknown number and also for a request that is already
        // done. Both cases share one failure message.
        boolean ok = SeState.get(source.getServer()).markDone(nr);
        if (!ok) {
            source.sendFailure(Component.literal("Antrag Nr. " + nr + " gibt es nicht oder er ist schon erledigt."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Antrag Nr. " + nr + " ist erledigt.")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /** Server-Admins sehen beim Beitritt, ob offene Anträge liegen. */
    public static void onJoin(ServerPlayer player) {
        // Players who are not server admins return at once and get no notice.
        if (!Rights.isServerAdmin(player)) return;
        // Counts the open requests fresh on every join, from the same list that antraege reads.
        long open = SeState.get(player.level().getServer()).antraege().stream().filter(a -> !a.done()).count();
        // The notice only appears when at least one request is open. Its button runs "/antraege"
        // with its default of open requests only.
        if (open > 0)
            player.sendSystemMessage(Component.literal("📨 Es gibt " + open + " offene Anträge von Streamern. ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("[Anzeigen]").withStyle(s -> s.withColor(ChatFormatting.GREEN)
                            .withClickEvent(new ClickEvent.RunCommand("/antraege")))));
    }

    private static int streamerList(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        var s = SeState.get(server);
        var list = s.streamers();
        if (list.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Es gibt noch keine Streamer. Der Server-Admin legt sie mit /streamer hinzufuegen an.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        // teams maps each player to a streamer id. The member count for a streamer is the number
        // of entries whose value equals that streamer's id.
        var teams = s.teams();
        source.sendSuccess(() -> Component.literal("Streamer auf diesem Server:")
                .withStyle(ChatFormatting.GOLD), false);
        for (var st : list) {
            long members = teams.values().stream().filter(t -> t.equals(st.id())).count();
            // The area is computed per streamer on each call to the list.
            int area = Streamers.areaOf(server, st.id());
            // Each line gets a square in the team colour, the coloured bold name, the colour
            // label, the area and the member count. An empty uuid adds the note that the streamer
            // has not been online yet.
            source.sendSuccess(() -> Component.literal("  ■ ")
                    .withStyle(x -> x.withColor(TeamColors.text(st.color())))
                    .append(Streamers.colored(st).withStyle(ChatFormatting.BOLD))
                    .append(Component.literal(" (" + TeamColors.label(st.color()) + ") – " + area
                            + " Blöcke Fläche, " + members + " Spieler"
                            + (st.uuid().isEmpty() ? ", war noch nicht online" : "")).withStyle(ChatFormatting.GRAY)), false);
        }
        // Returns the number of streamers listed, and 0 when there are none.
        return list.size();
    }

    private static int streamerAdd(CommandSourceStack source, String name, String color) {
        // color is null when the farbe argument is left out. The colour that results then depends
        // on Streamers.add. A non-null result is the reason it refused.
        Component problem = Streamers.add(source.getServer(), name, color);
        if (problem != null) {
            source.sendFailure(problem);
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Streamer " + name + " angelegt.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int streamerRemove(CommandSourceStack source, String name) {
        // remove only deletes the streamer entry. Op rights are separate and are only taken away
        // with /admin entfernen, as the reply tells the owner.
        if (!Streamers.remove(source.getServer(), name)) {
            source.sendFailure(Component.literal(name + " ist kein Streamer."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(name + " ist kein Streamer mehr. Land und Rechte bleiben "
                + "(Rechte weg: /admin entfernen " + name + ").").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int streamerColor(CommandSourceStack source, String name, String color) {
        // Same contract as streamerAdd: null means the colour was changed, and otherwise the
        // Component explains why not.
        Component problem = Streamers.setColor(source.getServer(), name, color);
        if (problem != null) {
            source.sendFailure(problem);
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Farbe von " + name + " geändert.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int streamerTp(CommandSourceStack source, String name)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Looks up the streamer by name. A name that is not a streamer fails before anything
        // moves.
        var st = SeState.get(source.getServer()).streamer(name);
        if (st == null) {
            source.sendFailure(Component.literal(name + " ist kein Streamer."));
            return 0;
        }
        // Always teleports into the overworld. The +0.5 centres the player on the stored block.
        // The empty relative set makes all coordinates absolute, the yaw is kept and the pitch is
        // reset to 0.
        player.teleportTo(source.getServer().overworld(), st.x() + 0.5, st.y(), st.z() + 0.5, java.util.Set.of(),
                player.getYRot(), 0, true);
        return 1;
    }

    /**
     * /ereignis – zeigt die Regeln der Ereignisse, wann die nächste Prüfung ansteht
     * und ob der Spieler gerade in einer Gruppe ist.
     */
    private static int eventStatus(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        // The config is read on every call, so changed settings show up at once.
        var cfg = GrenzlandConfig.get();
        if (!cfg.events) {
            source.sendSuccess(() -> Component.literal("Ereignisse sind ausgeschaltet.")
                    .withStyle(ChatFormatting.GRAY), false);
            // Returns 0 when events are switched off, and nothing else is shown.
            return 0;
        }
        // The seconds left until the next check. They are turned into minutes below.
        long sec = Events.secondsUntilCheck(server);
        source.sendSuccess(() -> Component.literal("✦ Ereignisse: Ab " + cfg.eventMinPlayers
                        + " Spielern im selben Gebiet (höchstens " + cfg.eventMaxDistance + " Blöcke auseinander)"
                        + " gibt es alle " + cfg.eventIntervalMinutes + " Minuten zu "
                        + Math.round(cfg.eventChance * 100.0) + " % ein Ereignis.")
                .withStyle(ChatFormatting.GOLD), false);
        // Rounds the seconds up to whole minutes with a minimum of 1. sec = 0 gives 1, sec = 60
        // gives 1 and sec = 61 gives 2. The note about the countdown is added when fewer players
        // than eventMinPlayers are online.
        source.sendSuccess(() -> Component.literal("Nächste Prüfung in etwa "
                        + Math.max(1, (sec + 59) / 60) + " Minuten"
                        + (server.getPlayerList().getPlayerCount() < cfg.eventMinPlayers
                        ? " (die Zeit läuft erst ab " + cfg.eventMinPlayers + " Spielern online)" : "")
                        + ".")
                .withStyle(ChatFormatting.GRAY), false);
        // Bei dir? Genau wie /ereignis gruppen, nur für den eigenen Platz und klar gesagt.
        ServerPlayer player = source.getPlayer();
        // getPlayer is null for the console, so the line about the caller's own group is skipped
        // there.
        if (player != null) {
            // Uses the same search as /ereignis gruppen. The caller counts as in a group when any
            // group's player list contains them.
            boolean inGroup = Events.findGroups(server, cfg.eventMinPlayers, cfg.eventMaxDistance)
                    .stream().anyMatch(g -> g.players().contains(player));
            source.sendSuccess(() -> Component.literal(inGroup
                            ? "Du bist gerade in einer Gruppe – ihr seid dabei!"
                            : "Du bist gerade in keiner Gruppe (zu wenige Spieler in deinem Gebiet in der Nähe).")
                    .withStyle(inGroup ? ChatFormatting.GREEN : ChatFormatting.YELLOW), false);
        }
        // Any non-zero monsterNight value counts as a coming monster wave and adds the warning.
        if (SeState.get(server).monsterNight() != 0)
            source.sendSuccess(() -> Component.literal(
                            "☠ Eine Monsterwelle steht an – in dieser Nacht kann niemand schlafen.")
                    .withStyle(ChatFormatting.DARK_RED), false);
        return 1;
    }

    /** /ereignis gruppen – welche Spielergruppen es gerade mit wie vielen gibt (Streamer per Rechte). */
    private static int eventGroups(CommandSourceStack source) {
        var cfg = GrenzlandConfig.get();
        // Passes the same limits as eventStatus, so both commands agree on which groups exist.
        var groups = Events.findGroups(source.getServer(), cfg.eventMinPlayers, cfg.eventMaxDistance);
        if (groups.isEmpty())
            source.sendSuccess(() -> Component.literal("Gerade keine Gruppe mit mindestens "
                    + cfg.eventMinPlayers + " Spielern."), false);
        // Prints one line per group with its names and the X and Z of its centre. With no groups
        // only the earlier line appears.
        for (var g : groups) source.sendSuccess(() -> Component.literal("Gruppe: " + g.names()
                + " bei " + g.center().getX() + " " + g.center().getZ()), false);
        var counts = SeState.get(source.getServer()).eventCounts();
        // The counts map is printed in its toString form and only when it is not empty.
        if (!counts.isEmpty()) source.sendSuccess(() -> Component.literal("Bisher: " + counts)
                .withStyle(ChatFormatting.GRAY), false);
        // Returns the number of groups, so 0 when nothing was found.
        return groups.size();
    }

    private static int eventStart(CommandSourceStack source, String type) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The type is checked before a player is required, so an unknown type fails with the list
        // of valid types even from the console.
        if (!Events.TYPES.contains(type)) {
            source.sendFailure(Component.literal("Unbekanntes Ereignis. Möglich: " + String.join(", ", Events.TYPES)));
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        // The event starts for the group around the calling player. A false result means it could
        // not start there, and the failure message lists possible reasons.
        boolean ok = Events.start(type, Events.groupAround(player), true);
        if (!ok) {
            source.sendFailure(Component.literal("Das Ereignis „" + type + "“ ging hier nicht (fehlt eine Mod, "
                    + "läuft schon eine Monsterwelle, oder haben alle hier schon eine NPC-Aufgabe?)."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Ereignis „" + type + "“ gestartet."), true);
        return 1;
    }

    /**
     * Vergibt Rabatt an alle angegebenen Spieler.
     */
    private static int discount(CommandSourceStack source, java.util.Collection<ServerPlayer> players,
                                int percent, int minutes) {
        var s = GrenzlandState.get(source.getServer());
        // until is an absolute epoch time in milliseconds. The L makes the product long
        // arithmetic. 30 minutes add 1,800,000 ms, and the maximum of 10080 minutes adds
        // 604,800,000 ms.
        long until = System.currentTimeMillis() + minutes * 60_000L;
        for (ServerPlayer p : players) {
            // Every selected player gets the same percent and the same end time.
            s.addShopDiscount(p.getUUID(), percent, until);
            p.sendSystemMessage(Component.literal("🏷 Du hast " + percent
                    + " % Rabatt im /shop für " + minutes + " Minuten!")
                    .withStyle(ChatFormatting.GREEN));
        }
        source.sendSuccess(() -> Component.literal(percent + " % Shop-Rabatt für "
                + players.size() + " Spieler."), true);
        // Returns the number of players who received the discount.
        return players.size();
    }

    /** Die Dimensions-ID der Oberwelt. */
    static String overworld() {
        // Returns the fixed id of the overworld dimension.
        return "minecraft:overworld";
    }
}
