/*
 * Builds the admin and streamer written books, tags them so the rest of the mod can recognise
 * them, and hands each out at most once per player. Each book stores the TAG key in its custom
 * data, with the kind as its value. isModBook accepts any value of that key and also the guide
 * book, while isKind matches one kind exactly. The first pages are fixed text; the later ones come
 * from the command catalog, filtered by audience and split by addEntries into pages with a bounded
 * line count. give records a flag per player and kind in the server state so joins do not hand out
 * a second copy, and a forced call overrides that flag.
 */
package de.selleria.borderlandse;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.GuideBook;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Zwei Bücher, die ein Spieler nie aus dem Inventar ablegen darf:
 * das <b>Admin-Buch</b> (Server-Admins) und das <b>Streamer-Buch</b> (Streamer).
 * Beim Betreten wird jedes nur einmal ausgegeben; ablegen geht nie.
 */
public final class Books {
    public static final String TAG = "bse_book";
    public static final String ADMIN = "admin";
    public static final String STREAMER = "streamer";

    private Books() {}

    /** Ist dieser Stapel eines unserer Bücher (einschließlich der Anleitung)? */
    public static boolean isModBook(ItemStack stack) {
        // Only written books qualify, so a writable book or any other item with the same custom
        // data is never treated as a mod book.
        if (stack.isEmpty() || !stack.is(Items.WRITTEN_BOOK)) return false;
        if (GuideBook.isGuide(stack)) return true; // die Anleitung zählt mit
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The key's presence alone decides, whatever kind string it holds.
        return data != null && data.copyTag().contains(TAG);
    }

    /** Ist dies *dieses* Buch (Admin oder Streamer)? */
    private static boolean isKind(ItemStack stack, String kind) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // When the key is absent, the empty-string default matches neither kind constant.
        return data != null && kind.equals(data.copyTag().getStringOr(TAG, ""));
    }

    // --- Aufbau ---

    private static Component title(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }

    private static MutableComponent cmd(CommandCatalog.Entry e) {
        // Clicking the usage only suggests the command into the chat line without running it.
        // Hovering shows the description with the mod name in brackets.
        return Component.literal(e.usage())
                .withStyle(style -> style.withColor(ChatFormatting.DARK_BLUE).withBold(true)
                        .withClickEvent(new ClickEvent.SuggestCommand(e.suggest()))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.literal(e.text() + "\n(" + e.mod() + ")"))));
    }

    /** Hängt Befehlseinträge auf Seiten an; {@code heading} steht auf jeder Seite. */
    private static void addEntries(List<Filterable<Component>> pages, String heading,
            List<CommandCatalog.Entry> entries) {
        MutableComponent page = null;
        int lines = 0;
        for (CommandCatalog.Entry e : entries) {
            // Estimates wrapped lines at 19 characters per line, rounded up, plus one. Example: a
            // 25-character usage gives (25+18)/19 = 2 and a 40-character text gives 58/19 = 3, so
            // need is 1 + 2 + 3 = 6.
            int need = 1 + (e.usage().length() + 18) / 19 + (e.text().length() + 18) / 19;
            // A page holds up to 13 estimated lines and starts at 2 for the heading and its line
            // break. An entry that needs more than 11 lines still goes alone onto a fresh page,
            // past the limit.
            if (page == null || lines + need > 13) {
                if (page != null) pages.add(Filterable.passThrough(page));
                page = Component.empty().append(title(heading)).append("\n");
                lines = 2;
            }
            page.append(cmd(e)).append("\n")
                    .append(Component.literal(e.text()).withStyle(ChatFormatting.DARK_GRAY))
                    .append("\n");
            lines += need;
        }
        // Flushes the last partly filled page. With an empty entry list, page stays null and
        // nothing is added, not even the heading.
        if (page != null) pages.add(Filterable.passThrough(page));
    }

    private static ItemStack book(String kind, String name, List<Filterable<Component>> pages) {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        // The arguments are title, author, generation 0 (original) and the pages; the final true
        // marks the content as resolved.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(name), "Spielleitung", 0, pages, true));
        CompoundTag tag = new CompoundTag();
        // isKind compares against this value, while isModBook and BookGuard only check that the
        // key is present.
        tag.putString(TAG, kind);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static List<CommandCatalog.Entry> of(CommandCatalog.Who who) {
        // Keeps the catalog's order and returns an unmodifiable list from toList.
        return CommandCatalog.ALL.stream().filter(e -> e.who() == who).toList();
    }

    // --- Admin-Buch ---

    public static ItemStack adminBook() {
        List<Filterable<Component>> pages = new ArrayList<>();
        // Computed once, so the address shown and the link opened are the same.
        String live = live();

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Admin-Befehle"))
                .append("\n\n")
                .append(Component.literal("Borderland Streamer Edition\n\n"
                        + "Alle Befehle aus deinen eigenen Mods und die Server-Befehle. "
                        + "Klick auf einen Befehl schreibt ihn in die Chatzeile."
                        + "\n\nJederzeit auch: /befehl\n\n").withStyle(ChatFormatting.BLACK))
                .append(Component.literal(live).withStyle(style -> style.withColor(ChatFormatting.BLUE)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(live)))))));

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Rechte"))
                .append("\n\n")
                .append(Component.literal(
                        "Du: Stufe 4 – alles, auch /op.\n\n"
                        + "Streamer und mit /admin ernannte Spieler: Stufe 3 – alles außer /op, /deop und /stop, /save-all.\n\n"
                        + "Streamer schicken dir mit /antrag Anfragen; du siehst sie mit /antraege.")
                        .withStyle(ChatFormatting.BLACK))));

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Streamer anlegen"))
                .append("\n\n")
                .append(Component.literal(
                        "/streamer hinzufuegen Name [Farbe]\n\n"
                        + "Der Streamer bekommt eine 5x5-Fläche ca. 1500 Blöcke von den anderen, in seiner Farbe. "
                        + "Neue Spieler wählen beim Betreten ihren Streamer und starten 150, 400 oder 1000 Blöcke von ihm.\n\n"
                        + "Farben: " + Streamers.paletteText()).withStyle(ChatFormatting.BLACK))));

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Ereignisse"))
                .append("\n\n")
                .append(Component.literal(
                        "Ab 3 Spielern im selben Gebiet (höchstens 238 Blöcke auseinander) jede Stunde zu 25 %: "
                        + "Raid, NPC-Aufgabe, Goblin, Erde für alle, Glücksrad, Monsterwelle, Schatzkiste, "
                        + "Sternschnuppen, Wettrennen, Glücksstunde, Grenzsteinregen.\n\n"
                        + "Testen: /ereignis starten <Typ>").withStyle(ChatFormatting.BLACK))));

        // Each call starts its group on a new page with its own heading, so the three audiences
        // never share a page.
        addEntries(pages, "Nur du", of(CommandCatalog.Who.ADMIN));
        addEntries(pages, "Streamer & Admins", of(CommandCatalog.Who.STREAMER));
        addEntries(pages, "Für alle", of(CommandCatalog.Who.ALLE));

        return book(ADMIN, "Admin-Befehle", pages);
    }

    // --- Streamer-Buch ---

    public static ItemStack streamerBook() {
        List<Filterable<Component>> pages = new ArrayList<>();

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Streamer-Buch"))
                .append("\n\n")
                .append(Component.literal(
                        "Willkommen auf dem Streamer-Server!\n\n"
                        + "Deine 5x5-Startfläche hat deine Farbe. Deine Zuschauer können dich beim ersten Betreten "
                        + "wählen und starten dann 150, 400 oder 1000 Blöcke von dir – mit deiner Farbe.\n\n"
                        + "Alle Befehle: /befehl").withStyle(ChatFormatting.BLACK))));

        pages.add(Filterable.passThrough(Component.empty()
                .append(title("Deine Rechte"))
                .append("\n\n")
                .append(Component.literal(
                        "Du hast Admin-Rechte: fast alle Befehle gehen (Gamemode, Teleport, Kick, Bann …).\n\n"
                        + "Nicht: /op und /deop – Rechte verteilt "
                        + "nur der Server-Admin.\n\n"
                        + "Wunsch? /antrag <Text>\nz. B. /antrag Mika zum Admin machen bitte\n\n"
                        + "Live-Karte: Mit /live an steht dein Name dort, sonst \"Streamer <Farbe>\".")
                        .withStyle(ChatFormatting.BLACK))));

        // Verwaltungsbefehle lässt das Streamer-Buch aus.
        addEntries(pages, "Für Streamer", of(CommandCatalog.Who.STREAMER).stream()
                .filter(e -> !e.usage().startsWith("/npcw") && !e.usage().startsWith("/trampelpfade")
                        && !e.usage().contains("reload") && !e.usage().contains("web"))
                .toList());
        // Filtering works on the usage text only. The trailing space in "/angebot " means a bare
        // "/angebot" entry is kept, while "/angebot x" is dropped.
        addEntries(pages, "Für alle", of(CommandCatalog.Who.ALLE).stream()
                .filter(e -> !e.usage().startsWith("/angebot ") && !e.usage().startsWith("/grundstueck")
                        && !e.usage().startsWith("/trampelpfade"))
                .toList());

        return book(STREAMER, "Streamer-Buch", pages);
    }

    // --- Ausgabe ---

    /** Adresse der Live-Karte; ohne eingestellte Web-Adresse die Standardadresse. */
    static String live() {
        // An unset or blank web address falls back to the default. Otherwise surrounding spaces
        // are trimmed and all trailing slashes removed, so a value ending in three slashes loses
        // all three before the page path is appended.
        String base = GrenzlandConfig.get().webUrl != null && !GrenzlandConfig.get().webUrl.isBlank()
                ? GrenzlandConfig.get().webUrl.trim().replaceAll("/+$", "") : "https://map.example";
        return base + GrenzlandConfig.get().page();
    }

    private static boolean has(ServerPlayer player, String kind) {
        // Looks for this exact kind anywhere in the inventory; the other mod book does not count.
        for (ItemStack stack : player.getInventory()) {
            if (isKind(stack, kind)) return true;
        }
        return false;
    }

    public static boolean giveAdminBook(ServerPlayer player, boolean force) {
        return give(player, ADMIN, force, Books::adminBook,
                "📖 Du hast das Admin-Buch mit allen Befehlen bekommen.");
    }

    public static boolean giveStreamerBook(ServerPlayer player, boolean force) {
        return give(player, STREAMER, force, Books::streamerBook,
                "📖 Du hast das Streamer-Buch bekommen (alle Befehle: /befehl).");
    }

    private static boolean give(ServerPlayer player, String kind, boolean force,
            Supplier<ItemStack> book, String message) {
        SeState se = SeState.get(player.level().getServer());
        // The flag is kept per kind and player UUID, so a player who is both admin and streamer is
        // tracked separately for each book.
        String key = kind + ":" + player.getUUID();
        // Without force, a player who got this book once receives nothing again, even if they no
        // longer carry it.
        if (!force && se.bookGiven(key)) return false;
        if (has(player, kind)) {
            // Marked as given here too, so later joins skip the inventory search for a player who
            // already carries the book.
            se.setBookGiven(key);
            if (force) player.sendSystemMessage(Component.literal("Das Buch hast du schon im Inventar.")
                    .withStyle(ChatFormatting.YELLOW));
            // false means nothing was handed out; true is returned only after a new copy was
            // placed.
            return false;
        }
        se.setBookGiven(key);
        player.getInventory().placeItemBackInInventory(book.get());
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Gibt je nach Rolle das passende Buch aus. */
    public static void onJoin(ServerPlayer player) {
        // Both checks run independently, so a server admin who is also a streamer or granted admin
        // receives both books.
        if (Rights.isServerAdmin(player)) giveAdminBook(player, false);
        MinecraftServer server = player.level().getServer();
        if (Streamers.isStreamer(server, player.getUUID())
                || SeState.get(server).isGrantedAdmin(player.getUUID())) {
            giveStreamerBook(player, false);
        }
    }
}
