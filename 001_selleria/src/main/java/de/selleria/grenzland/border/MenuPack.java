/*
 * Offers an optional menu-icon resource pack to each joining player and remembers which clients
 * report that they loaded it. onJoin clears the player's old status and sends the offer.
 * onResponse records success or a final refusal or failure, and onLeave or clear drop the record.
 * icon() consults that shared set and gives the stack a pack model only for players whose client
 * has the pack, so everyone else sees the unchanged item.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Optionales Ressourcenpaket mit Menü-Icons. Wird beim Beitritt angeboten;
 * wer es geladen hat, bekommt in Menüs die Modelle grenzland:gui/&lt;name&gt;.
 *
 * Quelle: Konfiguration menuPack (an/aus), menuPackUrl und menuPackSha1; sonst
 * das mitgelieferte /grenzland_menupack.properties (file, sha1), wobei die URL
 * aus der Website-URL + /downloads/ + file gebildet wird.
 */
public final class MenuPack {
    /** Feste Paket-ID, aus dem Namen abgeleitet. */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes(
            "grenzland:menu-icons".getBytes(StandardCharsets.UTF_8));
    /**
     * UUIDs of players whose client reported SUCCESSFULLY_LOADED for PACK_ID. It is a concurrent
     * key set, so add, remove and contains need no outside lock.
     */
    private static final Set<UUID> LOADED = ConcurrentHashMap.newKeySet();

    /**
     * Stays null until the first bundled() call, which then fills it. If the resource is missing
     * or unreadable it holds an empty Properties, so file and sha1 fall back to "".
     */
    private static Properties bundled;

    private MenuPack() {}

    private static Properties bundled() {
        if (bundled == null) {
            var p = new Properties();
            // A missing resource gives a null stream; p then stays empty and no warning is logged.
            try (InputStream in = MenuPack.class.getResourceAsStream("/grenzland_menupack.properties")) {
                if (in != null) p.load(in);
            } catch (IOException e) {
                Grenzland.LOGGER.warn("Menü-Paket: Angaben nicht lesbar", e);
            }
            bundled = p;
        }
        return bundled;
    }

    /** Herkunftsadresse, oder null = nicht anbieten. */
    private static String url() {
        var cfg = GrenzlandConfig.get();
        // When the pack is switched off, null is returned before any URL is considered, so onJoin
        // offers nothing.
        if (!cfg.menuPack) return null;
        // An explicit menuPackUrl wins over the bundled file name.
        if (cfg.menuPackUrl != null && !cfg.menuPackUrl.isBlank()) return cfg.menuPackUrl.trim();
        var file = bundled().getProperty("file", "");
        // Trailing slashes are stripped before "/downloads/" is appended: base "B//" with file
        // "icons.zip" gives "B/downloads/icons.zip". If either the file or the base is missing,
        // the result is null.
        var base = cfg.webUrl == null || cfg.webUrl.isBlank() ? "" : cfg.webUrl.trim().replaceAll("/+$", "");
        return file.isEmpty() || base.isEmpty() ? null : base + "/downloads/" + file;
    }

    /** Prüfsumme, leer = nicht prüfen. */
    private static String sha1() {
        var cfg = GrenzlandConfig.get();
        // A configured checksum overrides the bundled sha1; if both are absent the result is "".
        return cfg.menuPackSha1 == null || cfg.menuPackSha1.isBlank()
                ? bundled().getProperty("sha1", "") : cfg.menuPackSha1.trim();
    }

    /** Beim Beitritt: Paket anbieten. */
    public static void onJoin(ServerPlayer player) {
        // Cleared first so a reconnecting player does not keep an earlier load status; if no URL
        // is offered, the player simply stays inactive.
        LOADED.remove(player.getUUID());
        var url = url();
        if (url == null) return;
        // The fixed PACK_ID lets onResponse recognise replies to this offer. The false flag makes
        // the pack optional for the client.
        player.connection.send(new ClientboundResourcePackPushPacket(PACK_ID, url, sha1(), false,
                Optional.of(Component.translatableWithFallback("grenzland.menupack.prompt",
                        "Grenzland-Menü-Icons: übersichtlichere Knöpfe in /rechte, /terminal und /verkaufen. " +
                        "Freiwillig, ca. 180 KB."))));
    }

    /** Rückmeldung des Klienten: eigenes Paket geladen → Icons aktiv, abschließend gescheitert → inaktiv. */
    public static void onResponse(UUID player, UUID pack, ServerboundResourcePackPacket.Action action) {
        // Replies about other packs are ignored, as are replies with no player.
        if (player == null || !PACK_ID.equals(pack)) return;
        // Only a successful load activates the icons; any other terminal action removes the
        // player, while intermediate actions leave the set unchanged.
        if (action == ServerboundResourcePackPacket.Action.SUCCESSFULLY_LOADED) LOADED.add(player);
        else if (action.isTerminal()) LOADED.remove(player);
    }

    /** Beim Verlassen: nichts zurückbehalten, ein neuer Beitritt fragt neu. */
    public static void onLeave(UUID player) {
        LOADED.remove(player);
    }

    /** Alles vergessen. */
    public static void clear() {
        LOADED.clear();
    }

    /** Hat dieser Klient die Icons geladen? */
    public static boolean active(ServerPlayer viewer) {
        return viewer != null && LOADED.contains(viewer.getUUID());
    }

    /** Modell gui/&lt;name&gt; aus dem Paket setzen, wenn der Klient das Paket geladen hat; sonst bleibt der Stack unverändert. */
    public static ItemStack icon(ServerPlayer viewer, String name, ItemStack stack) {
        // The stack is changed in place and the same object is returned; empty stacks are never
        // given a model.
        if (active(viewer) && !stack.isEmpty()) {
            stack.set(DataComponents.ITEM_MODEL,
                    Identifier.fromNamespaceAndPath("grenzland", "gui/" + name));
            // Flaggen-Icons ohne Verzauberungsschimmer
            if (name.startsWith("flag_"))
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        }
        return stack;
    }
}
