package de.selleria.grenzland;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.item.Items;

/**
 * /ban: der Admin wählt einen oder mehrere Spieler (auch Offline-Spieler) und die Dauer, optional
 * mit Grund. Alternativ wird der Grund nach {@link #askReason} im Chat abgefragt.
 */
public final class Bans {

    /**
     * DateTimeFormatter cannot format an Instant without a zone, so the zone is attached here. Ban
     * end dates therefore show in Berlin time whatever the server's default zone is.
     */
    private static final java.time.ZoneId ZONE = java.time.ZoneId.of("Europe/Berlin");
    private static final java.time.format.DateTimeFormatter DATE =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZONE);

    private Bans() {}


    /**
     * Raised only when the command source is a player and a target has that player's UUID. Console
     * sources never hit this check.
     */
    private static final SimpleCommandExceptionType ERROR_SELF =
            new SimpleCommandExceptionType(Component.translatableWithFallback("grenzland.ban.self", "Du kannst dich nicht selbst bannen."));

    /**
     * Vorkonfigurierte Banndauer. {@code inMenu} und {@code icon} bestimmen die Auswahl im Menü.
     */
    public enum Length {
        /**
         * The literal is both the /ban sub-command and the suffix of the translation key, so it
         * must stay unique and contain no spaces. A null duration means permanent. inMenu only
         * filters the menu; every constant is still a command literal.
         */
        MIN_30("30min", "30 Minuten", java.time.Duration.ofMinutes(30), true, Items.DYE.lime()),
        H_1("1h", "1 Stunde", java.time.Duration.ofHours(1), false, Items.DYE.lime()),
        H_2("2h", "2 Stunden", java.time.Duration.ofHours(2), true, Items.DYE.yellow()),
        H_10("10h", "10 Stunden", java.time.Duration.ofHours(10), true, Items.DYE.orange()),
        H_24("24h", "24 Stunden", java.time.Duration.ofHours(24), true, Items.DYE.red()),
        D_3("3tage", "3 Tage", java.time.Duration.ofDays(3), false, Items.DYE.red()),
        W_1("1woche", "1 Woche", java.time.Duration.ofDays(7), true, Items.DYE.purple()),
        D_30("30tage", "30 Tage", java.time.Duration.ofDays(30), false, Items.DYE.purple()),
        PERMANENT("permanent", "für immer", null, true, Items.WITHER_SKELETON_SKULL);

        public final String literal;
        private final String german;
        public final java.time.Duration duration;
        public final boolean inMenu;
        public final net.minecraft.world.item.Item icon;

        Length(String literal, String german, java.time.Duration duration, boolean inMenu,
               net.minecraft.world.item.Item icon) {
            this.literal = literal;
            this.german = german;
            this.duration = duration;
            this.inMenu = inMenu;
            this.icon = icon;
        }

        /** Übersetzbarer Titel — deutscher Text nur als Fallback. */
        public net.minecraft.network.chat.Component title() {
            return net.minecraft.network.chat.Component.translatableWithFallback(
                    "grenzland.ban.length." + this.literal, this.german);
        }
    }

    /**
     * Spieler, dessen Banngrund gerade abgefragt wird, samt Dauer.
     * Die Abfrage verfällt nach REASON_TIMEOUT_MS, damit ein vergessener Grund keine Chatnachrichten für immer umleitet.
     */
    private record Pending(NameAndId target, Length length, long until) {}

    /**
     * 120,000 ms gives the admin two minutes to type the reason.
     */
    private static final long REASON_TIMEOUT_MS = 120_000;

    /**
     * Offene Grund-Abfragen — indexiert nach dem bannenden Admin.
     * Nur im Speicher: ein Neustart verwirft sie.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    public static void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        var targets = Commands.argument("targets", GameProfileArgument.gameProfile());
        // Every Length becomes its own literal branch under the targets argument, once without and
        // once with a trailing reason.
        for (Length length : Length.values()) {
            targets.then(Commands.literal(length.literal) // "/ban … 1h" bannt sofort, ohne Grund
                    .executes(ctx -> command(ctx.getSource(),
                            GameProfileArgument.getGameProfiles(ctx, "targets"), length, null))
                    // "/ban … 1h schwerer Griefer" nimmt den Grund gleich mit
                    .then(Commands.argument("reason", MessageArgument.message())
                            .executes(ctx -> command(ctx.getSource(),
                                    GameProfileArgument.getGameProfiles(ctx, "targets"), length,
                                    MessageArgument.getMessage(ctx, "reason").getString()))));
        }
        dispatcher.register(Commands.literal("ban")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(targets));
    }

    /**
     * Fängt die nächste Chatnachricht eines Admins mit offener Grund-Abfrage ab und nutzt sie als Banngrund.
     * „abbrechen“, „cancel“ oder eine leere Nachricht brechen ab.
     */
    public static void registerChatReason() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // The entry is removed before the expiry check. An expired request is dropped by the
            // admin's next message, and that message then reaches chat unchanged.
            var pending = PENDING.remove(sender.getUUID());
            if (pending == null || System.currentTimeMillis() > pending.until()) return true;
            // Das Bannen läuft auf dem Server-Thread, nicht im Chat-Thread.
            String text = message.signedContent().trim();
            var server = sender.level().getServer();
            // Returning false below suppresses the chat line at once; the ban or cancel itself
            // runs later on the server thread.
            server.execute(() -> {
                // The text was trimmed, so a message of only spaces also cancels. Both words are
                // compared without regard to case.
                if (text.equalsIgnoreCase("abbrechen") || text.equalsIgnoreCase("cancel") || text.isEmpty()) {
                    sender.sendSystemMessage(Component.translatableWithFallback("grenzland.ban.cancelled", "Bannen abgebrochen.").withStyle(ChatFormatting.GRAY));
                    return;
                }
                ban(server, pending.target(), sender, pending.length(), text);
            });
            return false;                                // diese Zeile geht nicht an die anderen
        });
    }

    /** Fordert den Admin auf, den Grund in den Chat zu schreiben. */
    public static void askReason(net.minecraft.server.level.ServerPlayer admin,
                                 NameAndId target, Length length) {
        // put replaces any request this admin still has open, so only the latest target and length
        // count.
        PENDING.put(admin.getUUID(),
                new Pending(target, length, System.currentTimeMillis() + REASON_TIMEOUT_MS));
        admin.sendSystemMessage(Component.translatableWithFallback(
                "grenzland.ban.ask_reason",
                "✎ Schreibe jetzt den Grund für den Bann von %s (%s) in den Chat. „abbrechen“ bricht ab.",
                target.name(), length.title())
                        .withStyle(ChatFormatting.GOLD));
    }

    /**
     * The number of targets handled becomes the command result.
     */
    private static int command(CommandSourceStack source, Collection<NameAndId> players,
                               Length length, String reason) throws CommandSyntaxException {
        for (NameAndId player : players) {
            if (source.getPlayer() != null && source.getPlayer().getUUID().equals(player.id()))
                throw ERROR_SELF.create();
        }
        int count = 0;
        for (NameAndId player : players) {
            ban(source.getServer(), player, source, length, reason);
            count++;
        }
        return count;
    }

    /** Bannen im Namen eines Admin-Spielers. */
    public static void ban(MinecraftServer server, NameAndId target,
                           ServerPlayer admin, Length length, String reason) {
        // The admin's player command source supplies the name stored as the ban source.
        ban(server, target, admin.createCommandSourceStack(), length, reason);
    }

    /**
     * Das eigentliche Bannen: in die Sperrliste schreiben, Erfolg melden
     * und den Spieler, falls online, rausschmeißen.
     */
    private static void ban(MinecraftServer server, NameAndId target,
                            CommandSourceStack source, Length length, String reason) {
        // Expiry counts from now, not from any earlier ban of the same target.
        Date expires = length.duration == null ? null
                : Date.from(Instant.now().plus(length.duration)); // null = für immer

        UserBanList list = server.getPlayerList().getBans();
        // Read before add, because afterwards the target is always listed. The flag only chooses
        // between the changed and done messages.
        boolean already = list.isBanned(target);

        // reason is null when /ban was given without one.
        UserBanListEntry entry = new UserBanListEntry(target, null, source.getTextName(), expires, reason);
        list.add(entry);

        var until = Bans.until(expires);
        // The reason is read back from the entry, so the success and kick texts match what the ban
        // list stores.
        var why = entry.getReasonMessage();
        // The true flag also forwards the message to other operators.
        source.sendSuccess(() -> Component.translatableWithFallback(already ? "grenzland.ban.changed" : "grenzland.ban.done", already ? "Bann von %s geändert: %s (%s). Grund: %s" : "%s wurde gebannt: %s (%s). Grund: %s", target.name(), length.title(), until, why), true);

        // Offline targets are only written to the list; the list refuses them at their next login.
        var player = server.getPlayerList().getPlayer(target.id());
        if (player != null)
            player.connection.disconnect(Component.translatableWithFallback("grenzland.ban.kick", "Du wurdest vom Server gebannt.\n\nDauer: %s (%s)\nGrund: %s", length.title(), until, why));
    }

    /** Ablauftext: „für immer“ oder das Enddatum in Berliner Zeit. */
    public static Component until(Date expires) {
        // A null expires means permanent, matching PERMANENT's null duration.
        return expires == null ? Component.translatableWithFallback("grenzland.ban.forever", "für immer")
                : Component.translatableWithFallback("grenzland.ban.until", "bis %s", DATE.format(expires.toInstant()));
    }
}
