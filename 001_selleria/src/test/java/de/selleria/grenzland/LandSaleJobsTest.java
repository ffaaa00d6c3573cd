/*
 * Exercises selling unlocked land through the transcript of a scripted server. The seller picks a
 * parcel by corner clicks, sets a price and sends an offer to a player, the market or the server,
 * and the tests check refusals, payments, expiry and the particle preview. Most tests start from
 * LAND, which with prepends, and offerId reads the six-character id from Alice's confirmation so
 * later lines can open that offer. Tests that reuse one Start let players leave and rejoin to see
 * payouts and messages delivered on the next join.
 */
package de.selleria.grenzland;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The /verkaufen wizard, offers and the market, sale to the server, the preview. */
class LandSaleJobsTest {
    /** Without start choice: a home is set on a join once land exists. */
    private static final String PLAIN = "{\"configVersion\": 5, \"startDistanceMax\": 0}";
    /** Alice unlocks 50 columns (x -2..2, z -2..7) with a stone; Bob is online. */
    private static final List<String> LAND = List.of("join Alice", "join Bob",
            "Alice hold grenzland:grenzstein_3x3", "Alice use");

    /**
     * Copies LAND into a new ArrayList first, because List.of is unmodifiable and adding to it
     * directly would throw.
     */
    private static String[] with(String... lines) {
        List<String> all = new ArrayList<>(LAND);
        all.addAll(Arrays.asList(lines));
        return all.toArray(String[]::new);
    }

    /**
     * Takes the first confirmation of an offer to Bob in out and fails the test when there is
     * none; \w{6} matches letters, digits or underscore. To get a later offer's id, callers pass a
     * substring that starts after the earlier one.
     */
    private static String offerId(String out) {
        Matcher m = Pattern.compile("Angebot (\\w{6}) an Bob geschickt").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void wizardChoosesParcelAndPriceAndTellsTheBuyer() throws Exception {
        String out = new Start().lines(with("Alice /verkaufen Bob", "Alice click 13", "Alice tp 2 64 2", "Alice click 14",
                "Alice click 24", "Alice click 49", "Alice hold minecraft:diamond", "Alice click 20", "Alice click 22",
                "Alice say gold_ingot", "Alice click 0", "Alice click 28", "Alice click 33", "Alice click 22",
                "Alice say abbrechen", "Alice close", "Alice /grundstueck", "Alice click 49"));
        // The corners clicked before and after the teleport to 2 64 2 span 0 0 to 2 2, so the
        // parcel is 3 × 3 = 9 blocks.
        assertTrue(out.contains("[Abgesteckter Teil (zwei Ecken) | Bereich: 0 0 bis 2 2"), out);
        assertTrue(out.contains("[Seite 1 von"), out);
        assertTrue(out.contains("0=1x Gold Ingot (minecraft:gold_ingot) [minecraft:gold_ingot | Klick: als Preis nehmen]"), out);
        // The price item is chosen by typing gold_ingot in chat, and that input must be consumed,
        // so no "<Alice>" chat line may appear.
        assertFalse(out.contains("<Alice>"), out);
        assertTrue(out.contains("[Alice] chat: ✔ Angebot " + offerId(out) + " an Bob geschickt: 9 Blöcke für 11× Gold Ingot."), out);
        assertTrue(out.contains("[Bob] chat: 🏷 Alice bietet dir ein Grundstück an: 9 Blöcke für 11× Gold Ingot.  [Angebot ansehen]"), out);
    }

    @Test
    void priceButtonsStayWithinOneAndMax() throws Exception {
        // Slot 34 is clicked 37 times so the price runs into its ceiling. It must reach 2304,
        // which is 36 stacks of 64, never pass it, and never show 0.
        List<String> lines = new ArrayList<>(List.of(with("Alice /verkaufen markt", "Alice click 28")));
        lines.addAll(java.util.Collections.nCopies(37, "Alice click 34"));
        String out = new Start().lines(lines.toArray(String[]::new));
        assertFalse(out.contains("Preis: 0×"), out);
        assertTrue(out.contains("[Preis: 2304× Diamond (= 36 Stacks)"), out);
        assertFalse(out.contains("Preis: 2305×"), out);
    }

    @Test
    void parcelRefusalsNotOwnTooLargeEndAndHome() throws Exception {
        // Refusals in order: standing at z 300 outside Alice's land; corners at z 300 and z −200,
        // 500 apart and over the 160 limit; a piece unlocked in the End; and, after leaving and
        // rejoining under PLAIN, the home set inside the overworld piece.
        String out = new Start().config(PLAIN).lines(with("Alice /verkaufen markt", "Alice tp 0 64 300", "Alice click 11", "Alice click 13",
                "Alice tp 0 64 -200", "Alice click 14", "Alice close", "Alice tp 0 64 0 end", "Alice hold grenzland:grenzstein_3x3",
                "Alice use", "Alice /verkaufen markt", "Alice click 11", "Alice leave", "join Alice",
                "Alice tp 0 64 0 overworld", "Alice /verkaufen markt", "Alice click 11"));
        assertTrue(out.contains("⚠ Stell dich auf ein Stück, das du selbst freigeschaltet hast."), out);
        assertTrue(out.contains("⚠ Der abgesteckte Teil ist zu groß (höchstens 160 × 160)."), out);
        assertTrue(out.contains("⚠ Land im End gehört allen – das kannst du nicht verkaufen."), out);
        assertTrue(out.contains("⚠ Dein Startpunkt liegt in diesem Stück – steck einen Teil ohne ihn ab."), out);
    }

    @Test
    void sixthOfferAndOverlapAreRefused() throws Exception {
        // Six rounds, x from −2 to 3; each tp puts Alice on one column and clicks both corners
        // there, making a one-block parcel. The first five sit at (x, 5), and the sixth clamps x
        // to 2 and moves to z 6, a column not yet offered, so its refusal comes from the
        // five-offer limit rather than from overlap.
        List<String> lines = new ArrayList<>(LAND);
        for (int x = -2; x <= 3; x++) {
            lines.addAll(List.of("Alice /verkaufen markt", "Alice tp " + Math.min(x, 2) + " 64 " + (x < 3 ? 5 : 6),
                    "Alice click 13", "Alice click 14", "Alice click 49"));
            // After the first offer, offering the whole piece via slot 11 must fail because column
            // (−2, 5) is already in an offer.
            if (x == -2) {
                lines.addAll(List.of("Alice /verkaufen markt", "Alice click 11", "Alice click 49"));
            }
        }
        String out = new Start().lines(lines.toArray(String[]::new));
        assertTrue(out.contains("[Alice] chat: Ein Teil davon steckt schon im Angebot"), out);
        // Six pieces after the split mean exactly five market listings.
        assertTrue(out.split("steht jetzt im Grundstücksmarkt", -1).length == 6, out);
        assertTrue(out.contains("[Alice] chat: Du hast schon 5 offene Angebote"), out);
    }

    @Test
    void buyerBuysAndOfflineSellerIsPaidOnJoin() throws Exception {
        Start start = new Start();
        // Alice offers the whole 50-block piece at 1 Diamond without touching the price, then
        // leaves. ABCDEF is a made-up id and gets the "no longer exists" line, and Bob, holding 3
        // Diamond, buys from the market.
        String out = start.lines(with("Alice /verkaufen Bob", "Alice click 49", "Alice leave", "Bob /angebote",
                "Bob /angebot ABCDEF", "Bob hold minecraft:diamond 3", "Bob /markt", "Bob click 0", "Bob click 15",
                "Bob /verkaufen markt"));
        assertTrue(out.contains("[Bob] chat: ← von Alice: 50 Blöcke für 1× Diamond  [" + offerId(out) + " ansehen]"), out);
        assertTrue(out.contains("[Bob] chat: Dieses Angebot gibt es nicht mehr."), out);
        assertTrue(out.contains("[Bob] chat: 🏡 Gekauft! Die 50 Blöcke von Alice gehören jetzt dir."), out);
        assertTrue(out.contains("[Bob] menu: slots 0=1x Grundstück: 50 Blöcke"), out);
        // This call reuses the world: Alice's join delivers the payment made while she was
        // offline. With her land sold, she no longer stands on a piece of her own.
        out = start.lines("join Alice", "Alice /verkaufen markt");
        assertTrue(out.contains("[Alice] chat: 💰 Bob hat dein Grundstück (50 Blöcke) gekauft – du bekommst 1× Diamond."), out);
        assertTrue(out.contains("⚠ Stell dich auf ein Stück, das du selbst freigeschaltet hast."), out);
    }

    @Test
    void declineAndWithdrawTellBothSides() throws Exception {
        Start start = new Start();
        // The first offer is a one-block parcel that Bob declines from the market. Alice then
        // offers the whole piece, and the id is read after the decline text so it belongs to the
        // second offer.
        String out = start.lines(with("Alice /verkaufen Bob", "Alice click 13", "Alice click 14", "Alice click 49",
                "Bob /markt", "Bob click 0", "Bob click 22", "Alice /verkaufen Bob", "Alice click 49"));
        assertTrue(out.contains("[Bob] chat: Angebot abgelehnt."), out);
        assertTrue(out.contains("[Alice] chat: Bob hat dein Grundstücks-Angebot"), out);
        String id = offerId(out.substring(out.indexOf("abgelehnt.")));
        // Both rejoin on the same Start, and Alice withdraws the open offer via slot 22 while Bob
        // hears of it.
        out = start.lines("join Alice", "join Bob", "Alice /angebot " + id, "Alice click 22");
        assertTrue(out.contains("[Alice] chat: Angebot zurückgezogen."), out);
        assertTrue(out.contains("[Bob] chat: Alice hat das Grundstücks-Angebot " + id + " zurückgezogen."), out);
    }

    @Test
    void expiredOfferIsDeletedByTheTick() throws Exception {
        Start start = new Start().config(PLAIN);
        start.lines(with("Alice /verkaufen Bob", "Alice click 49"));
        Path data = start.run.resolve("world/data/grenzland_verkauf.json");
        // Sets every expiry to 1 so the offer counts as expired; the pattern needs the space after
        // the colon as this file is written. After 600 ticks the file must hold no "id" key,
        // meaning the offer was deleted.
        Files.writeString(data, Files.readString(data).replaceAll("\"expires\": \\d+", "\"expires\": 1"));
        start.lines("tick 600");
        assertFalse(Files.readString(data).contains("\"id\""), Files.readString(data));
    }

    @Test
    void serverSaleLocksLandAndPaysWithinCreditAndAHeadMakesItAPlayerSale() throws Exception {
        // The server-sale menu shows 14 Emerald for 75 blocks but a credit of only 10, enough for
        // 52, and the menu titled as a sale to Bob must also open. After a second stone, corners
        // at −2 −2 and 2 2 mark 5 × 5 = 25 blocks, sold on a double click of slot 49 for 5
        // Emerald. Standing at 0 0 afterwards is refused.
        String out = new Start().lines(with("Alice /verkaufen server", "Alice click 4", "Alice click 0", "Alice click 4",
                "Alice click 51", "Alice close", "Alice hold grenzland:grenzstein_3x3", "Alice use", "Alice /verkaufen",
                "Alice click 49", "Alice tp -2 64 -2", "Alice click 13", "Alice tp 2 64 2", "Alice click 14",
                "Alice click 49", "Alice click 49", "Alice tp 0 64 0", "Alice /verkaufen markt"));
        assertTrue(out.contains("[Alice] menu: open Grundstück an Bob verkaufen"), out);
        assertTrue(out.contains("[75 Blöcke für 14× Emerald | Zu wenig Guthaben: 10× Emerald – reicht für 52 Blöcke."), out);
        assertTrue(out.contains("49=1x Wirklich verkaufen? Nochmal klicken"), out);
        assertTrue(out.contains("[Alice] chat: 💰 An den Server verkauft: 25 Blöcke – du bekommst 5× Emerald."), out);
        assertTrue(out.contains("[Alice] give: 5x Emerald"), out);
        assertTrue(out.contains("⚠ Stell dich auf ein Stück, das du selbst freigeschaltet hast."), out);
    }

    @Test
    void previewDrawsGreenEdgeAndGoldCorners() throws Exception {
        // Corners at 0 0 and 1 1 span columns 0 to 1 on both axes. The green edge therefore runs
        // on the outer line x = 2.00 and never on the inner line x = 1.00, while gold markers sit
        // at block centres such as 0.50, here three at once.
        String out = new Start().config(PLAIN).lines(with("Alice /verkaufen markt", "Alice tp 0 64 0", "Alice click 13",
                "Alice tp 1 64 1", "Alice click 14", "Alice close", "tick 10"));
        assertTrue(out.contains("[Alice] particle: minecraft:dust #3DFF7A 1.6 at 2.00 64.15 0.50 x1"), out);
        assertFalse(out.contains("#3DFF7A 1.6 at 1.00 64.15 0.50"), out);
        assertTrue(out.contains("[Alice] particle: minecraft:dust #FFD21F 2.4 at 0.50 64.60 0.50 x3"), out);
    }
}
