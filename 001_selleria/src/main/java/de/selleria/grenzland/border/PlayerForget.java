/*
 * Deletes a player in two commands: preview reports what would be removed and offers a clickable
 * confirmation, and run performs the deletion. An offline player is forgotten at once. An online
 * player is kicked and queued in the static PENDING map, and tick() must then be called every
 * server tick to carry out the deletion once its due tick arrives. forget removes land ownership,
 * plugin state, rights, land sales and live-map consent, and collects what was removed into a JSON
 * backup. It then moves the player's files into a timestamped folder. clear() discards queued
 * deletions that have not run yet.
 */
package de.selleria.grenzland.border;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.selleria.borderlandse.Rights;
import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.web.LiveConsent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * /grenzland spieler-loeschen &lt;name|uuid&gt;: entfernt einen Spieler vollständig.
 *
 * Sein Land wird gesperrt, seine Grenzland-Daten, Rechte, Landverkäufe und
 * Live-Karten-Zustimmung werden entfernt, und seine Spielerdateien (Daten,
 * Statistiken, Fortschritte) werden nach grenzland-geloescht/ im Serverordner
 * verschoben, zusammen mit einer JSON-Sicherung des Entfernten. Ist der Spieler
 * online, wird er zuerst gekickt und erst nach einer kurzen Wartezeit gelöscht.
 */
public final class PlayerForget {
    /** Wartezeit nach dem Kick, bevor gelöscht wird. */
    private static final int WAIT_TICKS = 60; // 3 Sekunden
    /**
     * Used only in the backup folder name; the pattern contains no colons, so the result is usable
     * as a directory name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /**
     * due is an absolute server tick count, compared against getTickCount() in tick().
     */
    private record Pending(UUID player, String name, CommandSourceStack source, int due) {}

    /**
     * Keyed by player UUID, so running the command twice for the same player replaces the earlier
     * entry instead of queuing two deletions.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private PlayerForget() {}

    /** Angefangene Löschungen verwerfen. */
    public static void clear() { PENDING.clear(); }

    /** Name (online oder gespeichert) oder UUID → UUID, null wenn unbekannt. */
    private static UUID find(MinecraftServer server, String name) {
        // Lookup order: an online player with that exact name, then a stored name compared
        // case-insensitively, then the text read as a UUID.
        var online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online.getUUID();
        for (var e : GrenzlandState.get(server).playerNames().entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return parse(e.getKey());
        }
        return parse(name);
    }

    private static UUID parse(String text) {
        // Text that is not a UUID yields null, which the callers report as an unknown player.
        try { return UUID.fromString(text); } catch (IllegalArgumentException e) { return null; }
    }

    /** Alle vorhandenen Spielerdateien: Spielerdaten (auch alte), Statistiken und Fortschritte. */
    private static List<Path> playerFiles(MinecraftServer server, UUID player) {
        var files = new ArrayList<Path>();
        // Six candidate paths are checked: current and old player data, each with .dat and
        // .dat_old, plus stats and advancements. Only existing regular files are kept, and the
        // contains check prevents listing the same path twice.
        var data = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        var old = server.getWorldPath(LevelResource.PLAYER_OLD_DATA_DIR);
        for (var p : List.of(
                data.resolve(player + ".dat"), data.resolve(player + ".dat_old"),
                old.resolve(player + ".dat"), old.resolve(player + ".dat_old"),
                server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(player + ".json"),
                server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player + ".json"))) {
            if (Files.isRegularFile(p) && !files.contains(p)) files.add(p);
        }
        return files;
    }

    /** Vorschau: was weg wäre – sichtbar, bevor irgendetwas geschieht. */
    public static int preview(CommandSourceStack source, String name) {
        // When protectsAdmin returns true, nothing is looked up and 0 is returned.
        if (Rights.protectsAdmin(source, name)) return 0;
        var server = source.getServer();
        var player = find(server, name);
        if (player == null) {
            source.sendFailure(Component.translatableWithFallback("grenzland.reset.unknown",
                    "Spieler %s ist hier nicht bekannt.", name));
            return 0;
        }
        var state = GrenzlandState.get(server);
        // The stored name is preferred over the typed text, so a player found by UUID is still
        // shown by name.
        var shown = state.playerNames().getOrDefault(player.toString(), name);
        int land = 0;
        // Sums the player's columns across all borders; the messages call each column a block.
        for (var border : state.borders().values()) land += border.columnsOf(player.toString()).length;
        int blocks = land;
        int files = playerFiles(server, player).size();
        // Whether the player is online only changes the wording here; nothing is kicked during
        // preview.
        boolean online = server.getPlayerList().getPlayer(player) != null;

        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.forget.preview",
                "Spieler %s (%s) löschen: %s Blöcke Land werden gesperrt, alle Grenzland-Daten und %s Spielerdateien entfernt.",
                shown, player.toString(), blocks, files).withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.forget.preview_info",
                "Gesichert wird alles in grenzland-geloescht/ im Serverordner. Kommt er wieder, beginnt er als neuer Spieler.%s",
                online ? Component.translatableWithFallback("grenzland.forget.online",
                        " Er ist gerade online und wird dafür gekickt.") : "")
                .withStyle(ChatFormatting.GRAY), false);
        // Klick schlägt den Bestätigungsbefehl in der Chatzeile vor, ausgeführt wird er erst beim Absenden
        String command = "/grenzland spieler-loeschen " + shown + " bestaetigen";
        // The suggested command uses the shown name, which find resolves again when the
        // confirmation is sent.
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.forget.confirm", "[Ja, löschen]")
                .withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                .withClickEvent(new ClickEvent.SuggestCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(command)))), false);
        // Returns 1 even though nothing has been changed.
        return 1;
    }

    /** Ausführung: offline sofort löschen, online erst kicken und nach der Wartezeit löschen. */
    public static int run(CommandSourceStack source, String name) {
        // Everything is looked up again because the confirmation arrives as a separate command,
        // and the player may have joined or left in the meantime.
        if (Rights.protectsAdmin(source, name)) return 0;
        var server = source.getServer();
        var player = find(server, name);
        if (player == null) {
            source.sendFailure(Component.translatableWithFallback("grenzland.reset.unknown",
                    "Spieler %s ist hier nicht bekannt.", name));
            return 0;
        }
        var shown = GrenzlandState.get(server).playerNames().getOrDefault(player.toString(), name);
        var online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            // erst kicken, gelöscht wird nach WAIT_TICKS in tick()
            online.connection.disconnect(Component.translatableWithFallback("grenzland.forget.kick",
                "Deine Spielerdaten auf diesem Server wurden von einem Admin gelöscht. Beim nächsten Betreten fängst du neu an."));
            // Example: at tick 1000 the entry is due at 1060, which is three seconds at the normal
            // 20 ticks per second.
            PENDING.put(player, new Pending(player, shown, source, server.getTickCount() + WAIT_TICKS));
            // The true flag also passes the message on to other operators and the server log.
            source.sendSuccess(() -> Component.translatableWithFallback("grenzland.forget.kicked",
                    "%s wurde gekickt – die Daten werden in 3 Sekunden entfernt.", shown)
                    .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        }
        // An offline player is deleted immediately, without entering PENDING.
        forget(server, player, shown, source);
        return 1;
    }

    /** Vom Server getaktet: fällige Löschungen ausführen. */
    public static void tick(MinecraftServer server) {
        // Returns early so an idle server does no copying on every tick.
        if (PENDING.isEmpty()) return;
        // Iterates over a copy because entries are removed inside the loop.
        for (var p : List.copyOf(PENDING.values())) {
            // An entry due at 1060 is skipped at tick 1059 and handled at 1060 or later.
            if (server.getTickCount() < p.due()) continue;
            // Removed before the online check, so a player who has rejoined is dropped rather than
            // retried later.
            PENDING.remove(p.player());
            if (server.getPlayerList().getPlayer(p.player()) != null) {
                // wieder online – abbrechen, der Admin muss erneut auslösen
                p.source().sendFailure(Component.translatableWithFallback("grenzland.forget.still_online",
                        "%s ist noch online – nichts gelöscht. Bitte noch einmal versuchen.", p.name()));
                continue;
            }
            forget(server, p.player(), p.name(), p.source());
        }
    }

    private static void forget(MinecraftServer server, UUID player, String name, CommandSourceStack source) {
        // Borders and land sales are keyed by the UUID string; state, rights and consent take the
        // UUID itself.
        var id = player.toString();

        // Daten entfernen und das Entfernte in der Sicherung festhalten
        var backup = new JsonObject();
        backup.addProperty("uuid", id);
        backup.addProperty("name", name);
        backup.addProperty("deleted_at", LocalDateTime.now().toString());
        backup.addProperty("deleted_by", source.getTextName());

        var state = GrenzlandState.get(server);
        var land = new JsonObject();
        int total = 0;
        for (var e : state.borders().entrySet()) {
            // removeOwner returns how many columns were locked; only borders with a nonzero count
            // are recorded in the backup.
            int count = e.getValue().removeOwner(id);
            if (count > 0) {
                land.addProperty(e.getKey(), count);
                total += count;
            }
        }
        backup.add("locked_columns", land);
        // Each forgetPlayer call removes its data and returns it as JSON. All in-memory removal
        // happens before any file is touched, so a later file error cannot undo it.
        backup.add("grenzland", state.forgetPlayer(player));
        backup.add("rights", AreaRights.get(server).forgetPlayer(player));
        backup.add("land_sale", LandSale.get(server).forgetPlayer(id));
        var live = LiveConsent.get(server).forget(player);
        var consent = new JsonObject();
        // The first and second entries returned by LiveConsent.forget are stored under these two
        // keys.
        consent.addProperty("shown_on_live_map", live[0]);
        consent.addProperty("answered", live[1]);
        backup.add("live_consent", consent);

        // dann die Spielerdateien und die Sicherung in einen eigenen Ordner mit Name und Zeitstempel
        var folder = server.getServerDirectory().resolve("grenzland-geloescht")
                .resolve(name.replaceAll("[^A-Za-z0-9_-]", "_") + "-"
                        + LocalDateTime.now().format(STAMP));
        // The name is sanitised for the folder: "Steve.2" becomes "Steve_2-" followed by the STAMP
        // time.
        int moved = 0;
        String problem = null;
        try {
            Files.createDirectories(folder);
            for (var file : playerFiles(server, player)) {
                // Prefixing each file with its parent directory name keeps the stats and
                // advancements files, which share the name "<uuid>.json", from overwriting each
                // other.
                var target = folder.resolve(file.getParent().getFileName() + "-" + file.getFileName());
                Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                moved++;
            }
            // The backup JSON is written only after every move succeeds; a failed move skips it
            // and goes to the catch.
            Files.writeString(folder.resolve("grenzland.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(backup),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // die Daten sind bereits entfernt, nur die Sicherung ist unvollständig
            problem = e.toString();
            Grenzland.LOGGER.error("Spieler löschen: Dateien von {} nicht vollständig gesichert", name, e);
        }

        // Effectively final copies are needed because the success message is built in a lambda.
        int blocks = total;
        int files = moved;
        Grenzland.LOGGER.info("Spieler {} ({}) gelöscht durch {}: {} Spalten gesperrt, {} Dateien nach {} verschoben",
                name, id, source.getTextName(), blocks, files, folder);

        // On a backup problem the admin gets this failure message in addition to the success
        // message below.
        if (problem != null) {
            source.sendFailure(Component.translatableWithFallback("grenzland.forget.problem",
                    "Achtung: Beim Sichern ging etwas schief (%s) – siehe Server-Protokoll.", problem));
        }
        // The folder is shown relative to the server directory, for example
        // "grenzland-geloescht/Steve_2-…".
        source.sendSuccess(() -> Component.translatableWithFallback("grenzland.forget.done",
                "%s gelöscht: %s Blöcke Land gesperrt, Grenzland-Daten entfernt, %s Spielerdateien verschoben. Sicherung: %s",
                name, blocks, files, server.getServerDirectory().relativize(folder).toString())
                .withStyle(ChatFormatting.GREEN), true);
    }
}
