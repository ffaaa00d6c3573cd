/*
 * Builds the rules handbook as a written book and hands it out. create makes one page per PAGES
 * entry, using translations with the German text as fallback. It fills the frame page with limits
 * from the config, adds two link lines to the start page, and marks the stack with a custom data
 * flag and the current VERSION. onJoin gives the book once per player, recorded in GrenzlandState,
 * and on later joins swaps outdated copies. command does the same swap, or gives a fresh copy if
 * the player holds none. isGuide and isCurrent read only the custom data, never the written pages.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Anleitungsbuch: die Spielregeln als geschriebenes Buch. Jeder Spieler bekommt es beim ersten
 * Betreten, /buch gibt es jederzeit neu.
 *
 * <p>Wird {@link #VERSION} angehoben, ersetzen {@link #onJoin} und {@link #command} veraltete
 * Bücher im Inventar durch die aktuelle Fassung.
 */

public final class GuideBook {

    /**
     * Target of the second link on the start page.
     */
    public static final String DISCORD_URL = "https://invite.example/server";

    /**
     * Custom data keys: the first marks a stack as a guide, the second holds the version it was
     * built with.
     */
    private static final String TAG = "grenzland_guide";
    private static final String VERSION_TAG = "grenzland_guide_version";
    /**
     * Books with a smaller stored version are replaced on join and by command; raising this value
     * makes every existing copy outdated.
     */
    private static final int VERSION = 6;

    /** Live-Karten-Adresse für Karte + Buch. Leer → Standardadresse. */
    public static String liveUrl() {
        var cfg = GrenzlandConfig.get();
        // Trailing slashes are stripped so page() can be appended without a double slash, and
        // surrounding spaces are trimmed first, so a setting ending in two slashes and a space
        // loses all three. A null or blank setting falls back to the built-in base.
        String base = (cfg.webUrl != null && !cfg.webUrl.isBlank()) ? cfg.webUrl.trim().replaceAll("/+$", "") : "https://map.example";
        return base + cfg.page();
    }

    /** Seiteneintrag; {@code key} mit "bse." ist schon ein vollständiger Schlüssel, sonst →
     * {@code grenzland.guide.<key>}. */
    private record Page(String key, String title, String text) {}

    /**
     * List order is the page order in the book. A fallback text is used only when no translation
     * exists for the derived key; the frame text has three %s slots that create fills.
     */
    private static final java.util.List<Page> PAGES = java.util.List.of(
            new Page("bse.guide.welcome", "Streamer-Server",
                    "Willkommen bei der Borderland Streamer Edition! Jeder Streamer hat eine eigene "
                            + "Startfläche in seiner Farbe. Du gehörst zu dem Streamer, den du am "
                            + "Anfang gewählt hast – deine Fläche und Grenzlinie haben seine Farbe."),
            new Page("start", "Grenzland",
                    "Du startest in einem kleinen Gebiet. Die rote Linie am Boden ist die Grenze – "
                            + "dahinter kannst du nicht laufen, bauen oder abbauen."),
            new Page("stones", "Grenzsteine",
                    "Grenzstein in die Hand, in eine Himmelsrichtung schauen, Rechtsklick: Das Feld "
                            + "davor wird frei. Grüne Punkte zeigen vorher, welche Blöcke. Es gibt 1x1, "
                            + "3x3, 5x5 und die Linie (1x10)."),
            new Page("where", "Woher?",
                    "• Aufgaben erledigen (Taste L)\n• jedes neue Level\n• unberührte Truhen öffnen"
                            + "\n• im /shop kaufen\n\nZu jeder Aufgabe gibt es auch einen Beutel: Du "
                            + "wählst 1 von 9 Belohnungen."),
            new Page("shop", "/shop",
                    "Mit /shop kaufst du Grenzsteine gegen Diamanten, Smaragde und andere Erze. Du "
                            + "kannst 9 kleine zu einem 3x3 kombinieren oder große zerlegen. "
                            + "Jeden Tag gibt es ein Angebot zum halben Preis."),
            new Page("frame", "Der Rahmen-Trick",
                    "Alles, was du rundherum einrahmst, wird frei – auch die Mitte!\n\nAber: innen "
                            + "höchstens %s × %s Blöcke auf einmal (%s). Ist es mehr, wird nichts frei "
                            + "– nimm dann kleinere Rahmen."),
            new Page("fireworks", "Feuerwerk",
                    "Schaltest du auf einmal 400 Blöcke oder mehr frei, steigt über deinem neuen "
                            + "Land ein Silvester-Feuerwerk in den Himmel. Große Rahmen lohnen sich also doppelt!"),
            new Page("together", "Gemeinsam",
                    "Jeder hat sein eigenes Startgebiet. Berühren sich zwei Gebiete, wachsen sie "
                            + "zusammen: Die Fläche zählt dann für alle, und gemeinsam umrahmte Flächen "
                            + "werden für alle frei."),
            new Page("bse.guide.good", "Gut zu wissen",
                    "• Beim ersten Betreten wählst du deinen Streamer (150, 400 oder 1000 Blöcke von "
                            + "ihm) – oder keinen (weit weg von allen).\n• Du wirst in deinem Startgebiet wiederbelebt."
                            + "\n• Verbundene Gebiete behalten ihre Farben."),
            new Page("bse.guide.events", "Ereignisse",
                    "Seid ihr mindestens 3 im selben Gebiet (höchstens 238 Blöcke auseinander), gibt es "
                            + "jede Stunde zu 25 % ein Ereignis: Raid, NPC mit Aufgabe, Goblin "
                            + "(alles für 1 Item!), Erde für alle, Glücksrad, Monsterwelle, Schatzkiste, "
                            + "Sternschnuppen und mehr. Infos: /ereignis"),
            new Page("bse.guide.nether", "Nether",
                    "Der Nether öffnet erst einige Tage nach dem Serverstart – rechts am Bildschirm "
                            + "läuft der Countdown (/nether). Beim ersten Betreten bekommst du dort "
                            + "einen ganzen Chunk (16×16) als Startfläche, und ein NPC erklärt dir den Nether."),
            new Page("grave", "Grabstein",
                    "Stirbst du, landen deine Sachen in einem Grabstein an der Todesstelle. Nur du "
                            + "kannst ihn öffnen – vorher musst du 10 % deiner Items opfern (aufgerundet, "
                            + "mindestens 1). Den Rest bekommst du zurück."),
            new Page("paths", "Trampelpfade",
                    "Wo oft gelaufen wird, entsteht ein Pfad: erst Gras, dann Trampelpfad, dann "
                            + "Fußweg. Darauf bist du schneller. Unbenutzt wächst er wieder zu."),
            new Page("areas", "Deine Flächen",
                    "Jedes zusammenhängende Stück Land ist eine Fläche. Mit /rechte stellst du jede "
                            + "einzeln ein: offen für alle, gesperrt oder gemischt. Ohne eigene "
                            + "Einstellung gilt dein Standard. Auf der Live-Karte: "
                            + "map.example/streamer"),
            new Page("width", "Rechte ab 3×3",
                    "Rechte gibt es nur auf Flächen ab 3×3. Schmale Streifen (1–2 breit) sind für "
                            + "alle offen – mach sie 3 breit. Gekaufte Streifen aus einer 3 breiten "
                            + "Fläche zählen trotzdem."),
            new Page("trust", "Vertraute",
                    "Vertraute dürfen auf all deinen Flächen alles. Mit /terminal <Name> gibst du "
                            + "einem Spieler eigene Rechte, die auf allen Flächen gelten. Durchlaufen "
                            + "darf jeder überall."),
            new Page("sell", "Land verkaufen",
                    "/verkaufen <Name>: Stell dich auf deine Fläche, nimm das ganze Stück oder steck "
                            + "mit 2 Ecken einen Teil ab. Leg den Preis fest (jedes Item) und schick "
                            + "das Angebot ab."),
            new Page("buy", "Land kaufen",
                    "Du bekommst eine Nachricht zum Anklicken und siehst das Grundstück auf der Live-"
                            + "Karte. Ein Angebot gilt 48 Stunden. Alle offenen Angebote zeigt /angebote."),
            new Page("wheel", "Glücksrad",
                    "Alle 24 Stunden darfst du einmal am Glücksrad drehen – eine Nachricht im Chat "
                            + "sagt dir, wann. Zu gewinnen: Grenzsteine, Diamanten, Beutel, XP-Level, "
                            + "Rabatt im /shop, ein Goblin-Händler oder Baumaterial."),
            new Page("bse.guide.book", "Dieses Buch",
                    "Wirfst du das Buch weg oder legst es in eine Kiste, löst es sich auf. Mit /buch "
                            + "bekommst du es jederzeit wieder."),
            new Page("bse.guide.cmds", "Befehle",
                    "/befehl – alle Befehle\n/buch – dieses Buch\n/shop – Grenzsteine\n/gluecksrad "
                            + "– Glücksrad\n/rechte – deine Flächen\n/verkaufen – Land verkaufen\n"
                            + "/streamer – alle Streamer\n/nether – Nether\n/live – Live-Karte"
                            + "\n\nViel Spaß! – Mara Beispiel"));

    /**
     * Only static helpers; no instances.
     */
    private GuideBook() {}

    public static ItemStack create() {
        var cfg = GrenzlandConfig.get();
        // Clamped to at least 1, so a zero or negative limit still gives a valid square.
        int fill = Math.max(1, cfg.maxEnclosedFill);
        // Example: a limit of 1000 gives side 31, since 31 × 31 = 961 fits and 32 × 32 = 1024 does
        // not.
        int side = (int) Math.floor(Math.sqrt(fill)); // größtes Quadrat, das in das Limit passt

        // German grouping, so 1000 prints as 1.000.
        String total = String.format(Locale.GERMANY, "%,d", fill);

        List<Filterable<Component>> pages = new ArrayList<>();
        for (Page p : PAGES) {
            String base = p.key().startsWith("bse.") ? p.key() : "grenzland.guide." + p.key();
            // Only the frame page takes arguments, in the order side, side, total to match its
            // three slots; all other pages get an empty array.
            Object[] args = p.key().equals("frame") ? new Object[]{side, side, total} : new Object[0];
            MutableComponent page = Component.empty()
                    .append(Component.translatableWithFallback(base + ".title", p.title())
                            .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                    .append("\n\n")
                    .append(Component.translatableWithFallback(base + ".text", p.text(), args));
            // Only the start page gets the live map link and the DISCORD_URL link appended.
            if (p.key().equals("start")) {
                page.append("\n\n")
                        .append(link("grenzland.book.link_live", liveUrl()))
                        .append("\n")
                        .append(link("grenzland.book.link_discord", DISCORD_URL));
            }
            // passThrough stores the same component for filtered and unfiltered display.
            pages.add(Filterable.passThrough(page));
        }
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        // Pages keep the PAGES order; generation is 0 and the content is marked as resolved.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Streamer-Server – Anleitung"), "Mara Beispiel", 0, pages, true));
        // This tag is what isGuide and isCurrent read later; without it the book would never be
        // recognised or updated.
        var tag = new CompoundTag();
        tag.putBoolean(TAG, true);
        tag.putInt(VERSION_TAG, VERSION);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Clickable text that opens the url and shows it on hover; URI.create throws on a malformed
     * address, so liveUrl must yield a valid URI.
     */
    private static Component link(String key, String url) {
        return Component.translatable(key).withStyle(style -> style
                .withColor(ChatFormatting.BLUE).withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    public static boolean isGuide(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data, or without the flag, is not a guide.
        return data != null && data.copyTag().getBooleanOr(TAG, false);
    }

    private static boolean isCurrent(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing version reads as 1, so books made before versioning count as outdated.
        return data != null && data.copyTag().getIntOr(VERSION_TAG, 1) >= VERSION;
    }

    /** Ersetzt veraltete Anleitungsbücher im Inventar gegen die aktuelle Fassung. */
    private static boolean replaceOld(ServerPlayer player) {
        var inv = player.getInventory();
        boolean any = false;
        // Every slot is checked, and each outdated copy is swapped for a freshly built book with
        // the current config values.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isGuide(st) && !isCurrent(st)) {
                inv.setItem(i, create());
                any = true;
            }
        }
        return any;
    }

    private static void updatedMessage(ServerPlayer player) {
        player.sendSystemMessage(Component.translatableWithFallback("grenzland.guide.updated",
                        "📖 Dein Anleitungsbuch wurde aktualisiert – neu: Flächen & Rechte, "
                                + "Land verkaufen, Rahmen-Grenze.")
                .withStyle(ChatFormatting.GOLD));
    }

    /** Gibt das Buch beim ersten Betreten; später werden veraltete Fassungen ersetzt. */
    public static void onJoin(ServerPlayer player) {
        // Nothing happens when the config disables the book or the player is a spectator. The
        // player is then not recorded either, so they still get the book on a later join.
        if (!GrenzlandConfig.get().guideBook || player.isSpectator()) return;
        GrenzlandState state = GrenzlandState.get(player.level().getServer());
        // Players already recorded only get outdated copies swapped; a lost book is not given
        // again here, only by command.
        if (state.guideGiven(player.getUUID())) {
            if (replaceOld(player)) updatedMessage(player);
            return;
        }
        // The player is recorded before the book is placed, so a later join never gives it twice.
        state.setGuideGiven(player.getUUID());
        player.getInventory().placeItemBackInInventory(create());
        player.sendSystemMessage(Component.translatable("grenzland.book.received").withStyle(ChatFormatting.GOLD));
    }

    /** /buch: ersetzt veraltete Bücher, sonst gibt es ein neues, wenn keins im Inventar ist. */
    public static int command(ServerPlayer player) {
        // The return value is the command result: 1 when a book was replaced or given, 0 when a
        // current one is already held. Replacement comes first, so a player with an outdated copy
        // gets the update and no extra book.
        if (replaceOld(player)) {
            updatedMessage(player);
            return 1;
        }
        // After replaceOld any guide still present is current, so finding one means no new book.
        for (ItemStack stack : player.getInventory()) {
            if (isGuide(stack)) {
                player.sendSystemMessage(Component.translatable("grenzland.book.already").withStyle(ChatFormatting.YELLOW));
                return 0;
            }
        }
        player.getInventory().placeItemBackInInventory(create());
        player.sendSystemMessage(Component.translatable("grenzland.book.given").withStyle(ChatFormatting.GREEN));
        return 1;
    }

}
