package de.selleria.grenzland.item;

import de.selleria.grenzland.GrenzlandConfig;

import java.util.List;

/**
 * Rechnet Basispreise in gebietsabhängige Preise um.
 *
 * <p>Aus der Gebietsgröße ergibt sich ein Prozentwert (negativ = Rabatt,
 * positiv = Aufschlag), der auf jeden Basispreis angewendet wird. Ein Preis
 * ist nie kleiner als 1.
 */
public final class ShopPricing {

    private ShopPricing() {}

    /**
     * Passender Prozentwert zur Gebietsgröße. Es gilt die erste Stufe, deren
     * {@code maxArea} mindestens so groß ist wie die Fläche; {@code maxArea < 0} fängt alles ab.
     * Passt keine Stufe, gilt 0 Prozent.
     */
    public static int percentFor(int area, List<GrenzlandConfig.ShopTier> tiers) {
        if (tiers == null) {
            return 0;
        }
        for (GrenzlandConfig.ShopTier t : tiers) {
            if (t != null && (t.maxArea < 0 || area <= t.maxArea)) {
                // Tiers are checked in list order and the first match wins, so they need ascending
                // maxArea. The clamp keeps the price factor between 0.1 and 6.
                return Math.clamp(t.percent, -90, 500); // höchstens 90 % Rabatt, 500 % Aufschlag
            }
        }
        return 0;
    }

    /** Wendet den Prozentwert auf einen Basispreis an. */
    public static int apply(int base, int percent) {
        // Zero percent or a non-positive base skips the math; the result is still at least 1.
        if (percent == 0 || base <= 0) {
            return Math.max(1, base);
        }
        double exact = base * (100.0 + percent) / 100.0;
        if (percent < 0) {
            // Rabatt: kaufmännisch runden
            int price = (int) Math.round(exact);
            // Example: base 2 at −20 % gives 1.6, which rounds to 2, then is forced to 1 so the
            // discount is real. Base 1 stays 1.
            if (price >= base && base > 1) {
                price = base - 1;           // mindestens echte Ersparnis
            }
            price = Math.max(1, price);     // nie kostenlos
            return price;
        }
        // Aufschlag: nach oben runden, ungerade auf die nächste gerade Zahl
        int price = (int) Math.ceil(exact - 1e-9);
        if (price % 2 != 0) {
            price += 1;
        }
        return price;
    }

    /** Kurze Beschreibung der eingestellten Stufen für Tooltips. */
    public static String describe(List<GrenzlandConfig.ShopTier> tiers) {
        StringBuilder sb = new StringBuilder();
        int prevMax = 0;
        for (GrenzlandConfig.ShopTier t : tiers) {
            if (t == null) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(", ");
            }
            sb.append(t.maxArea < 0 ? "ab " + (prevMax + 1) : ("bis " + t.maxArea)).append(": ")
              .append(t.percent == 0 ? "±0" : (t.percent > 0 ? "+" : "") + t.percent + " %");
            if (t.maxArea < 0) {
                // Tiers after the catch-all never apply, just as in percentFor.
                break;
            }
            prevMax = t.maxArea;
        }
        return sb.toString();
    }
}
