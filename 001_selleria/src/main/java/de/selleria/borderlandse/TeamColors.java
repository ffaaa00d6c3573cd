/*
 * Maps streamer team colors, stored either as a palette key or as a "#rrggbb" string, to display
 * values. parse turns user input into that stored form, and named looks a key up in PALETTE. rgb,
 * label, text, dye and wool derive the chat color, name, dye and wool from the stored form, with
 * free hex colors snapped to the nearest palette dye. nextFree hands out palette keys in list
 * order, and ofOwner resolves a border owner through SeState to its team's color.
 */
package de.selleria.borderlandse;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Teamfarben der Streamer: benannte Palettenfarben oder freie #RRGGBB-Werte, jeweils
 * mit Textfarbe, Farbstoff (DyeColor) und Wolle.
 */
public final class TeamColors {

    private TeamColors() {
    }

    public record Named(String key, String label, int rgb, DyeColor dye) {
    }

    /** Die waehlbaren Farben, in der freien Vergabe-Reihenfolge. */
    public static final List<Named> PALETTE = List.of(
            new Named("blau", "Blau", 0x3B7BFF, DyeColor.BLUE),
            new Named("gruen", "Grün", 0x35D04A, DyeColor.GREEN),
            new Named("gelb", "Gelb", 0xFFD21F, DyeColor.YELLOW),
            new Named("lila", "Lila", 0xA66BFF, DyeColor.PURPLE),
            new Named("orange", "Orange", 0xFF9F1A, DyeColor.ORANGE),
            new Named("tuerkis", "Türkis", 0x2BD9D9, DyeColor.CYAN),
            new Named("pink", "Pink", 0xFF5FD2, DyeColor.PINK),
            new Named("weiss", "Weiß", 0xF2F2F2, DyeColor.WHITE),
            new Named("hellblau", "Hellblau", 0x7FD4FF, DyeColor.LIGHT_BLUE),
            new Named("limette", "Limette", 0xB6FF3B, DyeColor.LIME),
            new Named("magenta", "Magenta", 0xE040E0, DyeColor.MAGENTA),
            new Named("braun", "Braun", 0x9B6A3C, DyeColor.BROWN),
            new Named("schwarz", "Schwarz", 0x303030, DyeColor.BLACK),
            new Named("rot", "Rot", 0xFF3B3B, DyeColor.RED)
    );

    /** Farbe fuer Flaechen ohne bekannten Besitzer. */
    public static final int NEUTRAL = 0xFF2020;

    /** Normalisiert Eingaben wie "#ff8800", "Orange", "türkis" auf den Palettenschluessel oder #rrggbb; sonst null. */
    public static String parse(String text) {
        if (text == null) {
            return null;
        }
        // Case and umlaut spelling are normalized, so "Türkis" and "TUERKIS" both become
        // "tuerkis". Umlauts are replaced after lowercasing, so uppercase ones are covered too.
        String t = text.trim().toLowerCase(Locale.ROOT).replace("ü", "ue").replace("ß", "ss")
                .replace("ö", "oe").replace("ä", "ae");
        for (Named n : PALETTE) {
            if (n.key().equals(t)) {
                return n.key();
            }
        }
        // Hex is accepted with or without '#', e.g. " FF8800 " -> "#ff8800"; the result is always
        // lowercase with exactly one '#'.
        if (t.matches("#?[0-9a-f]{6}")) {
            return "#" + t.replace("#", "");
        }
        return null;
    }

    private static Named named(String color) {
        for (Named n : PALETTE) {
            if (n.key().equals(color)) {
                return n;
            }
        }
        return null;
    }

    /** Farbwert eines Farbcodes (Palettenname oder #RRGGBB); unbekannt/leer -> Neutral. */
    public static int rgb(String color) {
        Named n = named(color);
        if (n != null) {
            return n.rgb();
        }
        // Only the lowercase form produced by parse matches: "#ff8800" gives 0xFF8800. Anything
        // else, including null, falls back to NEUTRAL.
        if (color != null && color.matches("#[0-9a-f]{6}")) {
            return Integer.parseInt(color.substring(1), 16);
        }
        return NEUTRAL;
    }

    /** Anzeigename der Farbe; freie Farben bleiben unveraendert. */
    public static String label(String color) {
        Named n = named(color);
        // Free colors come back as their stored hex string, e.g. "#ff8800".
        return n != null ? n.label() : color;
    }

    /** Die Farbe als TextColor. */
    public static TextColor text(String color) {
        return TextColor.fromRgb(rgb(color));
    }

    /** Die Farbe als DyeColor; freie Farben auf die naechstliegende Palettenfarbe. */
    public static DyeColor dye(String color) {
        Named n = named(color);
        if (n != null) {
            return n.dye();
        }
        int rgb = rgb(color);
        Named best = PALETTE.get(0);
        long bestDist = Long.MAX_VALUE;
        for (Named p : PALETTE) {
            // Picks the palette entry nearest by squared per-channel RGB distance. The strict <
            // keeps the earlier entry on a tie, and an unknown color is measured as NEUTRAL.
            long dr = (p.rgb() >> 16 & 0xFF) - (rgb >> 16 & 0xFF);
            long dg = (p.rgb() >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
            long db = (p.rgb() & 0xFF) - (rgb & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best.dye();
    }

    /** Der vanilla Wollblock der Farbe. */
    public static Item wool(String color) {
        // A free color gets the wool of its nearest palette dye.
        return Items.WOOL.pick(dye(color));
    }

    /** Erste noch unvergebene Palettenfarbe (Vergabe an neue Streamer). */
    public static String nextFree(Set<String> used) {
        for (Named n : PALETTE) {
            if (!used.contains(n.key())) {
                return n.key();
            }
        }
        // Once every palette key is taken, the first one is reused, so colors then repeat among
        // streamers.
        return PALETTE.get(0).key();
    }

    /** Farbwert des Teams, dem ein Besitzer angehoert; Neutral wenn ohne Team. */
    public static int ofOwner(MinecraftServer server, String owner) {
        if (owner == null || server == null) {
            return NEUTRAL;
        }
        SeState se = SeState.get(server);
        // Each missing step (no team for the owner, no streamer record for the team) yields
        // NEUTRAL.
        String team = se.teamOfOwner(owner);
        if (team == null) {
            return NEUTRAL;
        }
        SeState.Streamer s = se.streamer(team);
        return s == null ? NEUTRAL : rgb(s.color());
    }
}
