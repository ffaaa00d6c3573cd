/*
 * Builds a 54-slot chest screen, opened through open, in which the viewing player manages one
 * owner's areas and rights: an area list, an editor for the default or for a single area, and a
 * picker for trusted players. All three views draw into the same container. refresh resets it to
 * gray filler panes, lets the fill method of the current Mode place items and register a Runnable
 * per slot in actions plus an icon name in icons, then hands those names to MenuPack. clicked runs
 * the slot's Runnable, which changes mode, page, the edit target or the stored rights in
 * AreaRights, and then rebuilds the whole screen. Items never move; the menu only reacts to
 * clicks.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.web.LiveConsent;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Verwaltung von Flächen und Rechten. Rechte gelten pro zusammenhängender Fläche:
 * alle dürfen alles, alle sperren, einzeln umschalten – mit dem Standard für
 * Flächen ohne eigene Einstellung.
 */
public class RightsMenu extends ChestMenu {
    /**
     * Slot layout of the 9x6 grid. Flags start at slot 9 in the editor. Area icons fill slots 10
     * to 44, which is 35 per page, above the bottom row of 45 to 53. The picker uses the full
     * slots 0 to 44, 45 per page.
     */
    private static final int ROWS = 6, FLAG_START = 9, AREA_START = 10, AREAS_PER_PAGE = 35, PER_PAGE = 45;

    /**
     * The only player whose clicks run actions and for whom stillValid holds. The menu is built
     * for this one viewer and is never shared.
     */
    private final ServerPlayer viewer;
    /**
     * The player whose areas and rights are shown and changed. This can differ from viewer, and
     * the title and live-map text switch on that.
     */
    private final UUID owner;
    private final String ownerName;
    /**
     * Kept as well as passed to super, so the fill methods can write straight into the displayed
     * container.
     */
    private final SimpleContainer slots;
    /**
     * Slot to click handler. It is cleared and rebuilt on every refresh, so a slot without an
     * entry does nothing when clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /** Slot -> Name des Symbols aus dem Menü-Paket. */
    private final Map<Integer, String> icons = new HashMap<>();
    /**
     * Which of the three views refresh draws. Actions change it, and the next refresh draws the
     * new view.
     */
    private Mode mode = Mode.AREAS;
    /**
     * Shared by the area list and the picker. It is reset to 0 when entering or leaving the
     * picker, but kept when returning from the editor. Each fill method clamps it to its own page
     * range.
     */
    private int page;
    /** Die gerade bearbeitete Fläche: null = Standard. */
    private String editDim;
    /**
     * A block key inside the edited area, taken from area.sample(). Each time the editor is drawn,
     * the current area is looked up again from this key.
     */
    private long editKey;
    /**
     * The area's position in the sorted list (index + 1), used only for the editor's header text.
     */
    private int editNumber;

    /**
     * AREAS lists the owner's areas, EDIT changes the default or one area, and PICK toggles
     * trusted players.
     */
    private enum Mode {
        AREAS, EDIT, PICK
    }

    /**
     * Private so that menus are only created through open. The container must have ROWS * 9 slots
     * to match GENERIC_9x6.
     */
    private RightsMenu(int id, Inventory inventory, ServerPlayer viewer, UUID owner,
                       String ownerName, SimpleContainer slots) {
        super(MenuType.GENERIC_9x6, id, inventory, slots, ROWS);
        this.viewer = viewer;
        this.owner = owner;
        this.ownerName = ownerName;
        this.slots = slots;
        // Calls prune on the owner's stored rights before the first draw, so the first screen is
        // built after that call.
        AreaRights.get(server()).prune(server(), owner);
        refresh();
    }

    public static void open(ServerPlayer viewer, UUID owner, String ownerName) {
        // Players looking at their own areas get a different title from players viewing someone
        // else's.
        Component title = viewer.getUUID().equals(owner)
                ? Component.translatableWithFallback("grenzland.rights2.title", "Deine Flächen & Rechte")
                : Component.translatableWithFallback("grenzland.rights2.title_other", "Flächen von %s", ownerName);
        // The factory lambda ignores its player argument and uses the captured viewer, with a
        // fresh 54-slot container per opening.
        viewer.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new RightsMenu(id, inventory, viewer, owner, ownerName,
                        new SimpleContainer(ROWS * 9)),
                title));
    }

    private MinecraftServer server() {
        return viewer.level().getServer();
    }

    private AreaRights rights() {
        return AreaRights.get(server());
    }

    /**
     * Redraws the whole screen from the current state. The order matters. Both maps are cleared
     * first, so no handler from the previous view survives. Every slot is filled with a blank
     * pane, so slots the view leaves alone stay filler. Then the view draws, and icons are applied
     * last, once each slot holds its final stack.
     */
    private void refresh() {
        actions.clear();
        icons.clear();
        ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        // The first TooltipDisplay argument set to true hides the tooltip entirely, so filler
        // panes show nothing on hover.
        filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
        // Each slot gets its own copy, so later changes to one stack cannot affect the others.
        for (int i = 0; i < slots.getContainerSize(); i++) slots.setItem(i, filler.copy());
        switch (mode) {
            case AREAS -> fillAreas();
            case EDIT -> fillEdit();
            case PICK -> fillPicker();
            default -> {
            }
        }
        // Runs after the view is drawn because MenuPack.icon receives the stack that is now in the
        // slot.
        icons.forEach((slot, name) -> MenuPack.icon(viewer, name, slots.getItem(slot)));
        // Sends the changed container contents to the viewer.
        broadcastChanges();
    }

    /** Alle Flächen des Besitzers: zuerst die, auf der man steht, dann die mit Rechten, dann die größten. */
    private List<Entry> entries() {
        String id = owner.toString();
        AreaRights.Profile profile = rights().profile(owner);
        // The viewer's dimension and block key, used to mark the area under the viewer's feet.
        String myDim = BorderManager.dimKey(viewer.level());
        long myKey = DimBorder.key(viewer.getBlockX(), viewer.getBlockZ());
        List<Entry> list = new ArrayList<>();
        GrenzlandState.get(server()).borders().forEach((dim, border) -> {
            for (DimBorder.Area area : border.areas(id)) {
                boolean ok = AreaRights.rightsApply(server(), dim, border, area, id);
                // An area counts as "here" only if it is in the viewer's dimension, the viewer's
                // block belongs to the owner, and that block lies in the same connected area as
                // the sample.
                boolean here = dim.equals(myDim) && id.equals(border.owner(myKey))
                        && border.sameArea(area.sample(), myKey);
                // An own setting is only looked up when rights apply. So a null setting means
                // either "uses the default" or "no rights possible", and the rights flag tells the
                // two apart.
                list.add(new Entry(dim, area, ok, ok ? profile.areaSetting(border, dim, area.sample()) : null, here));
            }
        });
        // List.sort is stable, and the comparator gives this order: the area under the viewer
        // first, then areas with rights, then larger areas before smaller. For example, a 50-block
        // area with rights comes before a 200-block area without rights.
        list.sort((a, b) -> a.here() != b.here() ? (a.here() ? -1 : 1)
                : a.rights() != b.rights() ? (a.rights() ? -1 : 1)
                : Integer.compare(b.area().size(), a.area().size()));
        return list;
    }

    /**
     * Draws the area overview. It puts an info head in slot 0, help in slot 4, live map in slot 6,
     * close in slot 8 and the default button in slot 9. One page of area icons fills slots 10 to
     * 44. The bottom row holds paging, trusted players, a count and the per-player note.
     */
    private void fillAreas() {
        AreaRights.Profile profile = rights().profile(owner);
        // Info: Kopf des Besitzers mit Erklärung
        ItemStack info = head(owner, ownerName);
        info.set(DataComponents.CUSTOM_NAME, plain(Component
                .translatableWithFallback("grenzland.rights2.info_title", "Flächen von %s", ownerName)
                .withStyle(ChatFormatting.GOLD)));
        info.set(DataComponents.LORE, lore(
                line("grenzland.rights2.info_1", "Jede zusammenhängende Fläche kannst du", ChatFormatting.GRAY),
                line("grenzland.rights2.info_2", "einzeln einstellen – oder den Standard nutzen.", ChatFormatting.GRAY),
                line("grenzland.rights.info_3", "Durchlaufen darf jeder überall.", ChatFormatting.GRAY)));
        slots.setItem(0, info);
        slots.setItem(4, button(Items.BOOK,
                Component.translatableWithFallback("grenzland.rights.help_title", "So geht's").withStyle(ChatFormatting.YELLOW),
                List.of(
                        line("grenzland.rights2.help_1", "1. Fläche anklicken (📍 = hier stehst du).", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_2", "2. Alles erlauben, alles sperren oder einzeln umschalten.", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_3", "Flächen ohne eigene Einstellung nutzen den Standard.", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_4", "Rechte gibt es erst ab 3×3: Schmale Streifen", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_5", "(1–2 breit) sind für alle offen.", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_6", "Vertraute dürfen auf allen Flächen alles.", ChatFormatting.GRAY))));
        icons.put(4, "help");
        closeButton(8);
        // Standard-Knopf
        ItemStack standard = button(Items.SHIELD,
                Component.translatableWithFallback("grenzland.rights2.standard", "Standard für deine Flächen")
                        .withStyle(ChatFormatting.AQUA),
                List.of(summary(profile.deniedCount(null)),
                        line("grenzland.rights2.standard_1", "Gilt auf allen Flächen ohne eigene Einstellung.", ChatFormatting.GRAY),
                        line("grenzland.rights2.click_edit", "Klick: einstellen", ChatFormatting.DARK_GRAY)));
        slots.setItem(9, standard);
        icons.put(9, "standard");
        // Entering the editor with editDim null means editing the default, not a single area.
        actions.put(9, () -> {
            mode = Mode.EDIT;
            editDim = null;
            click(true);
        });
        // Flächen-Liste
        List<Entry> list = entries();
        // Ceiling division with at least one page. 0 areas give 1 page, 35 give 1, 36 give 2, and
        // 71 give 3.
        int pages = Math.max(1, (list.size() + AREAS_PER_PAGE - 1) / AREAS_PER_PAGE);
        // Clamped on every draw because the list can shrink between refreshes and leave page
        // beyond the last page.
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < AREAS_PER_PAGE; i++) {
            int index = page * AREAS_PER_PAGE + i;
            int slot = AREA_START + i;
            if (index >= list.size()) {
                // Unused area slots are emptied rather than left as filler, so the grid shows gaps
                // after the last area.
                slots.setItem(slot, ItemStack.EMPTY);
                continue;
            }
            Entry e = list.get(index);
            // Numbers keep counting across pages. The first area on page 2 has index 35 and is
            // shown as number 36. This number is also what the editor header shows.
            int number = index + 1;
            slots.setItem(slot, areaIcon(e, number, profile));
            icons.put(slot, areaIconName(e, profile));
            // Only areas where rights apply open the editor. The others explain in chat why there
            // is nothing to set: a shared dimension, or an area too thin. They also play the low
            // click.
            if (e.rights()) {
                actions.put(slot, () -> {
                    mode = Mode.EDIT;
                    editDim = e.dim();
                    // The sample block is stored instead of the Area itself, so the editor can
                    // look up the area's current shape each time it draws.
                    editKey = e.area().sample();
                    editNumber = number;
                    click(true);
                });
            } else {
                actions.put(slot, () -> {
                    viewer.sendSystemMessage(BorderManager.isShared(e.dim())
                            ? Component.translatableWithFallback("grenzland.rights3.end_msg",
                            "Im End gibt es keine Rechte – dort darf jeder auf allen Flächen alles.")
                            .withStyle(ChatFormatting.LIGHT_PURPLE)
                            : Component.translatableWithFallback("grenzland.rights2.thin_msg",
                            "Diese Fläche ist schmaler als 3 Blöcke – dort darf jeder alles. "
                                    + "Mach sie mindestens 3 breit (ein volles 3×3), dann kannst du Rechte einstellen.")
                            .withStyle(ChatFormatting.YELLOW));
                    click(false);
                });
            }
        }
        if (list.isEmpty()) {
            // Slot 22 lies in the area range and was emptied by the loop above, so the notice
            // replaces that gap.
            slots.setItem(22, button(Items.BARRIER,
                    Component.translatableWithFallback("grenzland.rights2.no_areas", "Noch keine eigenen Flächen")
                            .withStyle(ChatFormatting.GRAY),
                    List.of(line("grenzland.rights2.no_areas_1", "Schalte mit Grenzsteinen Land frei.", ChatFormatting.GRAY))));
            icons.put(22, "no_areas");
        }
        // Unten: Vertraute, Seiten, Einzelspieler-Hinweis
        if (page > 0) {
            slots.setItem(45, button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.prev", "← Zurückblättern").withStyle(ChatFormatting.YELLOW),
                    List.of()));
            icons.put(45, "prev");
            actions.put(45, () -> {
                page--;
                click(true);
            });
        }
        List<String> trusted = profile.trusted();
        slots.setItem(47, button(Items.NAME_TAG,
                Component.translatableWithFallback("grenzland.rights2.trusted", "Vertraute Spieler (%s) …", trusted.size())
                        .withStyle(ChatFormatting.GREEN),
                List.of(line("grenzland.rights2.trusted_1", "Vertraute dürfen auf allen deinen Flächen alles.", ChatFormatting.GRAY),
                        line("grenzland.rights2.click_pick", "Klick: Spieler auswählen", ChatFormatting.DARK_GRAY))));
        icons.put(47, "trusted");
        actions.put(47, () -> {
            mode = Mode.PICK;
            // The picker keeps its own paging, so page starts from 0 there.
            page = 0;
            click(true);
        });
        // The page text uses page + 1 against pages, which gives "1 of 1" even when the list is
        // empty.
        slots.setItem(49, button(Items.PAPER,
                Component.translatableWithFallback("grenzland.rights2.count", "%s Flächen", list.size()).withStyle(ChatFormatting.GRAY),
                List.of(plain(Component.translatableWithFallback("grenzland.rights.page", "Seite %s von %s", page + 1, pages)
                        .withStyle(ChatFormatting.DARK_GRAY)))));
        icons.put(49, "info");
        ItemStack single = button(Items.PLAYER_HEAD,
                Component.translatableWithFallback("grenzland.rights2.single", "Einzelne Spieler").withStyle(ChatFormatting.AQUA),
                List.of(line("grenzland.rights2.single_1", "Mit /terminal <Name> gibst du einem Spieler", ChatFormatting.GRAY),
                        line("grenzland.rights2.single_2", "eigene Rechte – sie gelten auf allen Flächen.", ChatFormatting.GRAY),
                        plain(Component.translatableWithFallback("grenzland.rights2.single_count",
                                "Spieler mit eigenen Rechten: %s", profile.playersWithOwnRights().size())
                                .withStyle(ChatFormatting.YELLOW))));
        slots.setItem(51, single);
        icons.put(51, "single");
        // Auch im Internet ansehen
        liveMapButton(6);

        // On the last page, the next arrow's slot becomes a second close button instead.
        if (page < pages - 1) {
            slots.setItem(53, button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.next", "Weiterblättern →").withStyle(ChatFormatting.YELLOW),
                    List.of()));
            icons.put(53, "next");
            actions.put(53, () -> {
                page++;
                click(true);
            });
        } else {
            closeButton(53);
        }
    }

    /**
     * Builds the icon for one area. The lore shows a rounded centre point, a marker if the viewer
     * stands here, and one of four states. The states are: a shared dimension without rights, too
     * thin for rights, uses the default, or an own setting coloured by how many flags it denies.
     */
    private ItemStack areaIcon(Entry e, int number, AreaRights.Profile profile) {
        DimBorder.Area a = e.area();
        List<Component> lines = new ArrayList<>();
        // The centre uses integer division, which rounds toward zero. For minX -10 and maxX 5 it
        // gives -5 / 2 = -2.
        lines.add(plain(Component.translatableWithFallback("grenzland.rights2.where", "Bei %s, %s (%s)",
                        (a.minX() + a.maxX()) / 2, (a.minZ() + a.maxZ()) / 2, dimName(e.dim()))
                .withStyle(ChatFormatting.GRAY)));
        if (e.here()) {
            lines.add(line("grenzland.rights2.here", "📍 Hier stehst du", ChatFormatting.LIGHT_PURPLE));
        }
        Item icon;
        ChatFormatting color;
        // Both no-rights branches are checked before the setting, because setting is also null
        // when rights do not apply.
        if (!e.rights() && BorderManager.isShared(e.dim())) {
            // Im End gibt es keine Rechte
            icon = Items.END_STONE;
            color = ChatFormatting.GRAY;
            lines.add(line("grenzland.rights3.end", "End: hier gibt es keine Rechte", ChatFormatting.LIGHT_PURPLE));
            lines.add(line("grenzland.rights3.end_1", "Im End darf jeder auf allen Flächen alles.", ChatFormatting.GRAY));
        } else if (!e.rights()) {
            icon = Items.DEAD_BUSH;
            color = ChatFormatting.GRAY;
            lines.add(line("grenzland.rights2.thin", "⚠ Zu schmal für Rechte (unter 3 breit)", ChatFormatting.YELLOW));
            lines.add(line("grenzland.rights2.thin_1", "Hier darf jeder alles. Mach die Fläche", ChatFormatting.GRAY));
            lines.add(line("grenzland.rights2.thin_2", "mindestens 3 breit, dann geht es.", ChatFormatting.GRAY));
        } else if (e.setting() == null) {
            icon = Items.GRASS_BLOCK;
            color = ChatFormatting.WHITE;
            lines.add(line("grenzland.rights2.uses_standard", "Nutzt den Standard", ChatFormatting.AQUA));
            lines.add(summary(profile.deniedCount(null)));
            lines.add(line("grenzland.rights2.click_edit", "Klick: einstellen", ChatFormatting.DARK_GRAY));
        } else {
            int denied = profile.deniedCount(e.setting());
            // Zero denied flags gives lime, all flags denied gives red, and anything between gives
            // yellow. The colour of the name uses the same three thresholds.
            icon = denied == 0 ? Items.WOOL.lime() : denied == AreaRights.Flag.values().length
                    ? Items.WOOL.red() : Items.WOOL.yellow();
            color = denied == 0 ? ChatFormatting.GREEN
                    : denied == AreaRights.Flag.values().length ? ChatFormatting.RED : ChatFormatting.YELLOW;
            lines.add(line("grenzland.rights2.own", "Eigene Einstellung", ChatFormatting.GOLD));
            lines.add(summary(denied));
            lines.add(line("grenzland.rights2.click_edit", "Klick: einstellen", ChatFormatting.DARK_GRAY));
        }
        ItemStack stack = button(icon,
                Component.translatableWithFallback("grenzland.rights2.area", "Fläche %s · %s Blöcke",
                        number, a.size()).withStyle(color),
                lines);
        // Glint marks the area the viewer stands in.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, e.here());
        return stack;
    }

    /** Name des Symbols einer Fläche, passend zu ihrem Rechte-Zustand. */
    private static String areaIconName(Entry e, AreaRights.Profile profile) {
        if (!e.rights()) {
            return BorderManager.isShared(e.dim()) ? "area_open" : "area_thin";
        }
        if (e.setting() == null) {
            return "area_std";
        }
        int denied = profile.deniedCount(e.setting());
        return denied == 0 ? "area_open" : denied == AreaRights.Flag.values().length ? "area_closed" : "area_some";
    }

    /** Knopf „Auf der Live-Karte ansehen": schickt den Link zur Karte dieses Spielers in den Chat. */
    private void liveMapButton(int slot) {
        slots.setItem(slot, button(Items.COMPASS,
                Component.translatableWithFallback("grenzland.rights2.map", "🗺 Auf der Live-Karte ansehen")
                        .withStyle(ChatFormatting.AQUA),
                List.of(
                        line("grenzland.rights2.map_1", "Alle Flächen auch im Internet:", ChatFormatting.GRAY),
                        line("grenzland.rights2.map_2", "grenzland.example/grenzland – mit Karte und Rangliste.", ChatFormatting.GRAY),
                        line("grenzland.rights2.map_click", "Klick: Link im Chat", ChatFormatting.DARK_GRAY))));
        icons.put(slot, "live_map");
        // The handler closes the screen and posts the link in chat.
        actions.put(slot, this::sendLiveMap);
    }

    /**
     * Closes the menu first, so the chat link is visible. clicked then skips its refresh because
     * containerMenu is no longer this menu. The link uses the name LiveConsent chooses to make
     * public, which may differ from ownerName.
     */
    private void sendLiveMap() {
        viewer.closeContainer();
        LiveConsent consent = LiveConsent.get(server());
        String id = owner.toString();
        String name = consent.publicName(id, ownerName);
        String web = GrenzlandConfig.get().webUrl;
        // Uses the configured web URL when it is non-blank, trimmed, and a fixed base otherwise.
        // All trailing slashes are stripped so that page() can be appended without a double slash.
        String base = (web != null && !web.isBlank() ? web.trim() : "https://grenzland.example")
                .replaceAll("/+$", "");
        String url = base + GrenzlandConfig.get().page()
                + "?spieler=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                .replace("+", "%20");
        boolean mine = viewer.getUUID().equals(owner);
        viewer.sendSystemMessage(Component.literal("🗺 ").append(
                (mine ? Component.translatableWithFallback("grenzland.rights2.map_link", "Deine Flächen auf der Live-Karte ansehen")
                        : Component.translatableWithFallback("grenzland.rights2.map_link_other",
                        "Flächen von %s auf der Live-Karte ansehen", ownerName))
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))))));
        // Only the owner, and only when consent.shows is false, is told which public name appears
        // on the map.
        if (mine && !consent.shows(id)) {
            viewer.sendSystemMessage(Component.translatableWithFallback("grenzland.rights2.map_anon",
                    "Auf der Karte heißt du „%s“ – mit /live an steht dort dein Spielername.", name)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Turns a count of denied flags into a one-line summary. 0 means all open, the full flag count
     * means only owner and trusted, and anything else gives "N of total". For example, with 2 of 5
     * flags denied the text reads "2 von 5".
     */
    private static Component summary(int denied) {
        int all = AreaRights.Flag.values().length;
        if (denied == 0) return line("grenzland.rights2.sum_open", "🔓 Alle dürfen alles", ChatFormatting.GREEN);
        if (denied == all) return line("grenzland.rights2.sum_closed", "🔒 Nur du und Vertraute", ChatFormatting.RED);
        return plain(Component.translatableWithFallback("grenzland.rights2.sum_some",
                        "◐ %s von %s Rechten gesperrt", denied, all)
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Anzeigename einer Dimension — über die Sprachdateien übersetzbar.
     */
    static Component dimName(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> Component.translatableWithFallback("grenzland.rights2.dim_overworld", "Oberwelt");
            case "minecraft:the_nether" -> Component.translatableWithFallback("grenzland.rights2.dim_nether", "Nether");
            case "minecraft:the_end" -> Component.translatableWithFallback("grenzland.rights2.dim_end", "End");
            default -> Component.literal(dim.substring(dim.indexOf(':') + 1));
        };
    }

    /**
     * Draws the editor for the default (editDim null) or for one area. The header goes in slot 0,
     * with all open, all closed and "like default" in slots 2, 3 and 5, live map in slot 6 and
     * close in slot 8. One toggle per flag starts at slot 9, followed by a note in slot 40, back
     * in slot 45 and close in slot 53.
     */
    private void fillEdit() {
        AreaRights.Profile profile = rights().profile(owner);
        boolean standard = editDim == null;
        // getBorder may return null, and then area stays null and the check below sends the viewer
        // back to the list.
        DimBorder border = standard ? null : GrenzlandState.get(server()).getBorder(editDim);
        DimBorder.Area area = border == null ? null : border.area(editKey);
        // Checked again on every draw, because since the list was shown the area may have
        // vanished, changed owner or stopped qualifying for rights. In any of those cases the view
        // falls back to the area list. The filler from refresh is already in place, and actions is
        // still empty.
        if (!standard && (area == null || !owner.toString().equals(border.owner(editKey))
                || !AreaRights.rightsApply(server(), editDim, border, area, owner.toString()))) {
            mode = Mode.AREAS;
            fillAreas();
            return;
        }
        // A null setting means the area follows the default, and the toggles below then show the
        // default's values.
        AreaRights.AreaSetting setting = standard ? null : profile.areaSetting(border, editDim, editKey);
        // Kopfzeile: worum geht es hier
        ItemStack header;
        if (standard) {
            header = button(Items.SHIELD,
                    Component.translatableWithFallback("grenzland.rights2.standard", "Standard für deine Flächen")
                            .withStyle(ChatFormatting.AQUA),
                    List.of(line("grenzland.rights2.standard_1", "Gilt auf allen Flächen ohne eigene Einstellung.", ChatFormatting.GRAY),
                            summary(profile.deniedCount(null))));
        } else {
            header = button(Items.FILLED_MAP,
                    Component.translatableWithFallback("grenzland.rights2.area", "Fläche %s · %s Blöcke",
                                    editNumber, area.size())
                            .withStyle(ChatFormatting.GOLD),
                    List.of(plain(Component.translatableWithFallback("grenzland.rights2.where", "Bei %s, %s (%s)",
                                    (area.minX() + area.maxX()) / 2, (area.minZ() + area.maxZ()) / 2,
                                    dimName(editDim))
                            .withStyle(ChatFormatting.GRAY)),
                            setting == null
                                    ? line("grenzland.rights2.uses_standard_edit", "Nutzt noch den Standard – dein erster Klick", ChatFormatting.AQUA)
                                    : line("grenzland.rights2.own", "Eigene Einstellung", ChatFormatting.GOLD),
                            setting == null
                                    ? line("grenzland.rights2.uses_standard_edit_2", "gibt ihr eine eigene Einstellung.", ChatFormatting.AQUA)
                                    : summary(profile.deniedCount(setting))));
        }
        slots.setItem(0, header);
        icons.put(0, standard ? "standard" : "parcel");
        slots.setItem(2, button(Items.DYE.lime(),
                Component.translatableWithFallback("grenzland.rights2.all_open", "🔓 Alle dürfen alles").withStyle(ChatFormatting.GREEN),
                List.of(line(standard ? "grenzland.rights2.all_open_std" : "grenzland.rights2.all_open_area",
                        standard ? "Auf Flächen mit Standard darf jeder alles."
                                : "Auf dieser Fläche darf jeder alles.", ChatFormatting.GRAY))));
        icons.put(2, "all_open");
        // Each handler captures standard, border and editKey as they are during this draw. That is
        // valid because every click is followed by a full redraw.
        actions.put(2, () -> {
            if (standard) rights().setAll(owner, true);
            else rights().setAreaAll(owner, editDim, border, editKey, true);
            click(true);
        });
        slots.setItem(3, button(Items.DYE.red(),
                Component.translatableWithFallback("grenzland.rights2.all_closed", "🔒 Niemand darf etwas").withStyle(ChatFormatting.RED),
                List.of(line("grenzland.rights2.all_closed_1", "Nur du und deine Vertrauten dürfen hier etwas tun.", ChatFormatting.GRAY),
                        line("grenzland.rights.info_3", "Durchlaufen darf jeder überall.", ChatFormatting.DARK_GRAY))));
        icons.put(3, "all_closed");
        actions.put(3, () -> {
            if (standard) rights().setAll(owner, false);
            else rights().setAreaAll(owner, editDim, border, editKey, false);
            click(false);
        });
        // "Like default" is offered only when the area has its own setting to delete.
        if (!standard && setting != null) {
            slots.setItem(5, button(Items.CLOCK,
                    Component.translatableWithFallback("grenzland.rights2.use_standard", "Wie Standard").withStyle(ChatFormatting.AQUA),
                    List.of(line("grenzland.rights2.use_standard_1", "Eigene Einstellung dieser Fläche löschen;", ChatFormatting.GRAY),
                            line("grenzland.rights2.use_standard_2", "danach gilt hier wieder der Standard.", ChatFormatting.GRAY))));
            icons.put(5, "use_standard");
            actions.put(5, () -> {
                rights().resetArea(owner, editDim, border, editKey);
                click(true);
            });
        }
        closeButton(8);
        // Die einzelnen Rechte
        AreaRights.Flag[] flags = AreaRights.Flag.values();
        for (int i = 0; i < flags.length; i++) {
            AreaRights.Flag flag = flags[i];
            // A flag counts as open if the area's own setting allows everyone. Without an own
            // setting, the default profile decides.
            boolean open = setting != null ? setting.allowsEveryone(flag) : profile.allowsEveryone(flag);
            ItemStack icon = new ItemStack(flag.icon);
            icon.set(DataComponents.CUSTOM_NAME, plain(Component.literal(open ? "✔ " : "✘ ")
                    .append(flag.title()).withStyle(open ? ChatFormatting.GREEN : ChatFormatting.RED)));
            icon.set(DataComponents.LORE, lore(
                    plain(flag.description().copy().withStyle(ChatFormatting.GRAY)),
                    plain(Component.empty()),
                    open ? line("grenzland.rights.state_open", "Alle Spieler dürfen das.", ChatFormatting.GREEN)
                            : line("grenzland.rights.state_closed", "Nur du und deine Vertrauten.", ChatFormatting.RED),
                    line("grenzland.rights.click_toggle", "Klick: umschalten", ChatFormatting.DARK_GRAY)));
            icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, open);
            // Removes the attribute modifiers component from this display copy of the flag's icon
            // item.
            icon.remove(DataComponents.ATTRIBUTE_MODIFIERS);
            slots.setItem(FLAG_START + i, icon);
            // The icon name carries the state, for example "flag_" + key + "_on".
            icons.put(FLAG_START + i, "flag_" + flag.key() + (open ? "_on" : "_off"));
            // Switches the flag to the opposite of what is shown. The captured open matches the
            // display because the screen is redrawn after every click. Opening plays the high
            // click and closing plays the low one.
            actions.put(FLAG_START + i, () -> {
                if (standard) rights().setAllowed(owner, flag, !open);
                else rights().setAreaAllowed(owner, editDim, border, editKey, flag, !open);
                click(!open);
            });
        }
        slots.setItem(40, button(Items.PAPER,
                Component.translatableWithFallback("grenzland.rights2.note", "Gut zu wissen").withStyle(ChatFormatting.YELLOW),
                List.of(line("grenzland.rights2.note_1", "Grün = alle dürfen das, Rot = nur du und Vertraute.", ChatFormatting.GRAY),
                        line("grenzland.rights2.help_6", "Vertraute dürfen auf allen Flächen alles.", ChatFormatting.GRAY),
                        line("grenzland.rights2.note_2", "Eigene Rechte einzelner Spieler (/terminal)", ChatFormatting.GRAY),
                        line("grenzland.rights2.note_3", "gelten auf allen Flächen.", ChatFormatting.GRAY))));
        icons.put(40, "note");
        liveMapButton(6);
        slots.setItem(45, button(Items.OAK_DOOR,
                Component.translatableWithFallback("grenzland.rights2.back", "← Alle Flächen").withStyle(ChatFormatting.YELLOW),
                List.of()));
        icons.put(45, "back");
        actions.put(45, () -> {
            mode = Mode.AREAS;
            click(true);
        });
        // Close sits both in slot 8 and in slot 53 of the editor.
        closeButton(53);
    }

    /**
     * Lists known players as heads, with trusted ones first. One click toggles trust and the
     * redraw sorts the list again, so a head can move to another position or page.
     */
    private void fillPicker() {
        AreaRights.Profile profile = rights().profile(owner);
        // Copied into an ArrayList because the sort below changes the list in place.
        List<Map.Entry<UUID, String>> players = new ArrayList<>(AreaRights.knownPlayers(server(), owner));
        // Vertraute zuerst
        players.sort((a, b) -> Boolean.compare(profile.trusts(b.getKey()), profile.trusts(a.getKey())));
        // Same ceiling division as the area list, but with 45 per page across slots 0 to 44. For
        // example, 46 players give 2 pages.
        int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < PER_PAGE; i++) {
            int index = page * PER_PAGE + i;
            if (index >= players.size()) {
                slots.setItem(i, ItemStack.EMPTY);
                continue;
            }
            UUID id = players.get(index).getKey();
            String name = players.get(index).getValue();
            boolean trusted = profile.trusts(id);
            ItemStack skull = head(id, name);
            skull.set(DataComponents.CUSTOM_NAME,
                    plain(Component.literal((trusted ? "✔ " : "") + name)
                            .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
            skull.set(DataComponents.LORE, lore(trusted
                    ? line("grenzland.rights.click_remove", "Klick: nicht mehr vertrauen", ChatFormatting.DARK_GRAY)
                    : line("grenzland.rights2.click_trust", "Klick: vertrauen – darf auf allen deinen Flächen alles", ChatFormatting.DARK_GRAY)));
            skull.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, trusted);
            slots.setItem(i, skull);
            // id and trusted are captured per head. Clicking passes the opposite state to
            // setTrusted, with the high click when trusting.
            actions.put(i, () -> {
                rights().setTrusted(owner, id, !trusted);
                click(!trusted);
            });
        }
        if (players.isEmpty()) {
            // Slot 22 was emptied by the loop when the list is empty, so the notice fills the gap.
            slots.setItem(22, button(Items.BARRIER,
                    Component.translatableWithFallback("grenzland.rights.nobody", "Noch keine anderen Spieler bekannt").withStyle(ChatFormatting.GRAY),
                    List.of()));
            icons.put(22, "nobody");
        }
        if (page > 0) {
            slots.setItem(45, button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.prev", "← Zurückblättern").withStyle(ChatFormatting.YELLOW), List.of()));
            icons.put(45, "prev");
            actions.put(45, () -> {
                page--;
                click(true);
            });
        }
        slots.setItem(49, button(Items.OAK_DOOR,
                Component.translatableWithFallback("grenzland.rights2.back", "← Alle Flächen").withStyle(ChatFormatting.YELLOW),
                List.of(plain(Component.translatableWithFallback("grenzland.rights.page", "Seite %s von %s", page + 1, pages)
                        .withStyle(ChatFormatting.GRAY)))));
        icons.put(49, "back");
        // Going back resets page to 0, so the area list starts on its first page.
        actions.put(49, () -> {
            mode = Mode.AREAS;
            page = 0;
            click(true);
        });
        if (page < pages - 1) {
            slots.setItem(53, button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.next", "Weiterblättern →").withStyle(ChatFormatting.YELLOW), List.of()));
            icons.put(53, "next");
            actions.put(53, () -> {
                page++;
                click(true);
            });
        }
    }

    private void closeButton(int slot) {
        slots.setItem(slot, button(Items.BARRIER,
                Component.translatableWithFallback("grenzland.rights.close", "Schließen").withStyle(ChatFormatting.RED), List.of()));
        icons.put(slot, "close");
        actions.put(slot, viewer::closeContainer);
    }

    /**
     * Plays the button sound at the viewer's position for everyone in earshot. A positive action
     * uses pitch 1.3 and a negative one uses 0.8.
     */
    private void click(boolean positive) {
        viewer.level().playSound(null, viewer.getX(), viewer.getY(), viewer.getZ(),
                SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, positive ? 1.3f : 0.8f);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Runnable action = player == viewer && slotId >= 0 && slotId < slots.getContainerSize()
                ? actions.get(slotId) : null;
        if (action != null) {
            action.run();
            // Skipped when the action closed the screen, as the close and live-map buttons do,
            // because the closed menu is then no longer the viewer's containerMenu.
            if (viewer.containerMenu == this) refresh();
        }
        sendAllDataToRemote();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Compares by identity, so only the player object the menu was built for can keep it open.
        return player == viewer;
    }

    /**
     * The head gets an unresolved profile holding only the UUID, and the name is set separately as
     * its display name.
     */
    static ItemStack head(UUID id, String name) {
        ItemStack skull = new ItemStack(Items.PLAYER_HEAD);
        skull.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(id));
        skull.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return skull;
    }

    /**
     * The name is made non-italic here. The lore lines are used as passed, so callers build them
     * with line or plain to keep them non-italic too.
     */
    static ItemStack button(Item item, MutableComponent name, List<Component> lines) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, plain(name));
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    /**
     * One row of the area list. setting is null both when the area uses the default and when
     * rights do not apply. here is true for the area under the viewer's feet.
     */
    private record Entry(String dim, DimBorder.Area area, boolean rights, AreaRights.AreaSetting setting,
                         boolean here) {
    }

    static ItemLore lore(Component... lines) {
        return new ItemLore(List.of(lines));
    }

    /** Übersetzbare Lore-Zeile ohne Kursiv-Flag. */
    static Component line(String key, String fallback, ChatFormatting color) {
        return plain(Component.translatableWithFallback(key, fallback).withStyle(color));
    }

    /**
     * Item names and lore are drawn in italics by default. Setting italic to false explicitly
     * shows them upright.
     */
    static Component plain(MutableComponent component) {
        return component.withStyle(s -> s.withItalic(false));
    }
}
