/*
 * A six-row chest menu, driven entirely on the server, that works as a clickable control panel.
 * First it lists players as heads on pages. After one is picked, it shows that player's per-flag
 * rights on the viewer's land, plus trust, reset and land-sale buttons, and, for admins, teleport,
 * kick, ban and unban tools. The fields mode, target, targetName, banLength and page hold all
 * navigation state. Each click runs the Runnable that the current layout stored for that slot in
 * actions. refresh() then wipes the container and rebuilds the layout for the new mode,
 * registering handlers and icon names again from scratch.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.Bans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.sounds.SoundEvent;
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
import net.minecraft.world.item.component.TooltipDisplay;

/** Terminal: choose a player, then manage EVERYTHING about them (fusion of player rights and admin tools). */
public class TerminalMenu extends ChestMenu {
    /**
     * Six rows give 54 slots, matching GENERIC_9x6. PER_PAGE covers the first five rows (slots
     * 0–44), so the bottom row (45–53) stays free for navigation and admin buttons.
     */
    private static final int ROWS = 6;
    private static final int PER_PAGE = 45;
    /**
     * Flag toggles start at the second row, one slot per flag, so flag i sits at 9 + i. The layout
     * expects them to end before slot 27, where the trust button is drawn afterwards.
     */
    private static final int FLAG_START = 9;

    /**
     * PICK is the player list and PLAYER is the per-player panel. BAN_LENGTH and BAN_REASON are
     * the two steps of the ban wizard, and clicked() treats every action in them as admin-only.
     */
    private enum Mode { PICK, PLAYER, BAN_LENGTH, BAN_REASON }

    /**
     * key forms the translation key "grenzland.terminal.reason.<key>". german serves both as the
     * fallback display text and as the reason text actually stored with the ban.
     */
    private record Reason(String key, String german, Item icon) {
    }

    /**
     * The list order sets the slot order from 19 upward. The custom-reason button takes the slot
     * after the last entry, which is 25 with these six reasons.
     */
    private static final List<Reason> REASONS = List.of(
        new Reason("griefing", "Griefing (fremde Sachen zerstört)", Items.TNT),
        new Reason("insult", "Beleidigung / Belästigung", Items.PAPER),
        new Reason("cheating", "Cheating / Hacks", Items.REDSTONE),
        new Reason("spam", "Spam / Werbung", Items.BOOK),
        new Reason("theft", "Diebstahl", Items.CHEST),
        new Reason("rules", "Verstoß gegen die Regeln", Items.IRON_BARS));

    /**
     * The only player whose clicks do anything here, and the only one for whom stillValid() holds.
     */
    private final ServerPlayer viewer;
    /**
     * Backing container of ROWS * 9 slots. A new one is created for every open(), so no state is
     * shared between menu instances.
     */
    private final SimpleContainer slots;
    /**
     * Slot to click handler for the layout currently shown. Slots without an entry, such as filler
     * panes and info items, do nothing when clicked.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();
    /**
     * Slot to icon name, passed to MenuPack.icon once the layout is built.
     */
    private final Map<Integer, String> icons = new HashMap<>();
    private Mode mode;
    /**
     * Null only when the menu was opened in picker mode and nothing has been picked yet. Every
     * mode other than PICK reads it.
     */
    private UUID target;
    private String targetName;
    /**
     * Set by a BAN_LENGTH button before switching to BAN_REASON. fillBanReason reads it, so that
     * mode is only reached through the length step.
     */
    private Bans.Length banLength;
    /**
     * Kept across mode switches, so returning to the picker shows the same page. fillPicker clamps
     * it if the list has shrunk in the meantime.
     */
    private int page;

    /**
     * All fields must be set before refresh() runs, because building the layout reads viewer,
     * target and mode.
     */
    private TerminalMenu(int id, Inventory inventory, ServerPlayer viewer,
                         UUID target, String targetName, SimpleContainer slots) {
        super(MenuType.GENERIC_9x6, id, inventory, slots, ROWS);
        this.viewer = viewer;
        this.slots = slots;
        this.target = target;
        this.targetName = targetName;
        // With no target the menu starts at the picker. With a target it jumps straight to that
        // player's panel.
        this.mode = target == null ? Mode.PICK : Mode.PLAYER;
        refresh();
    }

    /**
     * The title is fixed when the menu opens. Picking another player inside the menu changes the
     * contents but not the window title.
     */
    public static void open(ServerPlayer viewer, UUID target, String targetName) {
        Component title = target == null
            ? Component.translatableWithFallback("grenzland.terminal.title_pick", "Terminal – Spieler wählen")
            : Component.translatableWithFallback("grenzland.terminal.title", "Terminal: %s", targetName);
        viewer.openMenu(new SimpleMenuProvider(
            (id, inventory, player) -> new TerminalMenu(id, inventory, viewer, target, targetName,
                new SimpleContainer(ROWS * 9)),
            title));
    }

    /**
     * Checks the admin permission level against the player's command source. It is evaluated on
     * every layout build and again on every admin click, so a change in permissions takes effect
     * at the next refresh.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return Commands.hasPermission(Commands.LEVEL_ADMINS).test(player.createCommandSourceStack());
    }

    /** Known players; for admins also every player with a recorded name, sorted by name. */
    public static List<Map.Entry<UUID, String>> players(MinecraftServer server, ServerPlayer viewer) {
        List<Map.Entry<UUID, String>> result = new ArrayList<>(AreaRights.knownPlayers(server, viewer.getUUID()));
        if (isAdmin(viewer)) {
            // Admins can enter everyone – including players without any own land.
            Set<UUID> shown = new HashSet<>();
            result.forEach(e -> shown.add(e.getKey()));
            GrenzlandState.get(server).playerNames().forEach((id, name) -> {
                try {
                    // Names are keyed by UUID strings. Keys that do not parse make fromString
                    // throw IllegalArgumentException, and those entries are skipped.
                    UUID uuid = UUID.fromString(id);
                    // The viewer is never offered as a target from this merge.
                    if (!uuid.equals(viewer.getUUID()) && shown.add(uuid)) {
                        result.add(Map.entry(uuid, name));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            });
            // Example: "carl", "Bob", "alex" sort to alex, Bob, carl.
            result.sort(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER));
        }
        return result;
    }

    private MinecraftServer server() {
        return viewer.level().getServer();
    }

    private AreaRights rights() {
        return AreaRights.get(server());
    }

    /**
     * Looks the target up at call time, so it returns null once the target logs off, even if the
     * layout still shows them online.
     */
    private ServerPlayer online() {
        return target == null ? null : server().getPlayerList().getPlayer(target);
    }

    /**
     * Ban entries are looked up by a NameAndId built from the target's UUID and stored name. The
     * result is null when there is no target or no ban.
     */
    private UserBanListEntry ban() {
        return target == null ? null : server().getPlayerList().getBans().get(new NameAndId(target, targetName));
    }

    private void refresh() {
        // Clearing both maps first keeps handlers from the previous mode from firing. Without it,
        // clicking slot 5 in player mode could still select the picker head that used to sit
        // there.
        actions.clear();
        icons.clear();
        // A gray pane with a blank name and a hidden tooltip fills every slot. Each slot gets its
        // own copy so no two slots share one mutable stack.
        ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
        for (int i = 0; i < slots.getContainerSize(); i++) {
            slots.setItem(i, filler.copy());
        }
        switch (mode) {
            case PICK -> fillPicker();
            case PLAYER -> fillPlayer();
            case BAN_LENGTH -> fillBanLength();
            case BAN_REASON -> fillBanReason();
        }
        // Icons are applied only after the mode's fill method has run, so they decorate the final
        // item in each slot and not the filler underneath.
        icons.forEach((slot, name) -> MenuPack.icon(viewer, name, slots.getItem(slot)));
        // Sends the slots that changed to the viewer's client.
        broadcastChanges();
    }

    // --- Mode 1: choose a player ---

    private void fillPicker() {
        List<Map.Entry<UUID, String>> players = players(server(), viewer);
        UserBanList bans = server().getPlayerList().getBans();
        // Ceiling division with a minimum of one page. For example, 0 players give 1 page, 45 give
        // 1 and 46 give 2.
        int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
        page = Math.clamp(page, 0, pages - 1);
        for (int i = 0; i < PER_PAGE; i++) {
            int index = page * PER_PAGE + i;
            if (index >= players.size()) {
                // Slots past the end of the list are made empty, not filler. With 50 players, page
                // 2 fills slots 0–4 and leaves 5–44 empty.
                slots.setItem(i, ItemStack.EMPTY);
                continue;
            }
            UUID id = players.get(index).getKey();
            String name = players.get(index).getValue();
            // Online and banned state is read fresh on each render. A banned player's name is red
            // even when they are online, an online one is green, and everyone else is white.
            boolean isOnline = server().getPlayerList().getPlayer(id) != null;
            boolean banned = bans.isBanned(new NameAndId(id, name));
            ItemStack skull = RightsMenu.head(id, name);
            skull.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(Component.literal(name).withStyle(
                banned ? ChatFormatting.RED : (isOnline ? ChatFormatting.GREEN : ChatFormatting.WHITE))));
            skull.set(DataComponents.LORE, RightsMenu.lore(
                banned ? RightsMenu.line("grenzland.terminal.banned", "Gebannt", ChatFormatting.RED)
                    : isOnline ? RightsMenu.line("grenzland.terminal.online", "● Online", ChatFormatting.GREEN)
                    : RightsMenu.line("grenzland.terminal.offline", "○ Offline", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.click_open", "Klick: Terminal öffnen", ChatFormatting.DARK_GRAY)));
            slots.setItem(i, skull);
            // The handler captures this entry's id and name, so the click selects the player drawn
            // in that slot at render time.
            actions.put(i, () -> {
                target = id;
                targetName = name;
                mode = Mode.PLAYER;
                click(true);
            });
        }
        // With no players at all, an inert barrier is shown in the middle of the grid.
        if (players.isEmpty()) {
            slots.setItem(22, RightsMenu.button(Items.BARRIER,
                Component.translatableWithFallback("grenzland.rights.nobody", "Noch keine anderen Spieler bekannt")
                    .withStyle(ChatFormatting.GRAY),
                List.of()));
            icons.put(22, "nobody");
        }
        // Arrows appear only where another page exists. On the last page, slot 53 becomes the
        // close button.
        if (page > 0) {
            slots.setItem(45, RightsMenu.button(Items.ARROW,
                Component.translatableWithFallback("grenzland.rights.prev", "← Zurückblättern").withStyle(ChatFormatting.YELLOW), List.of()));
            icons.put(45, "prev");
            actions.put(45, () -> {
                page--;
                click(true);
            });
        }
        // The page number is shown starting at 1, so page index 0 reads as page 1 of pages.
        slots.setItem(49, RightsMenu.button(Items.PAPER,
            Component.translatableWithFallback("grenzland.rights.page", "Seite %s von %s", page + 1, pages).withStyle(ChatFormatting.GRAY), List.of()));
        icons.put(49, "info");
        if (page < pages - 1) {
            slots.setItem(53, RightsMenu.button(Items.ARROW,
                Component.translatableWithFallback("grenzland.rights.next", "Weiterblättern →").withStyle(ChatFormatting.YELLOW), List.of()));
            icons.put(53, "next");
            actions.put(53, () -> {
                page++;
                click(true);
            });
        } else {
            closeButton(53);
        }
    }

    // --- Mode 2: everything about one player ---

    private void fillPlayer() {
        // All edits on this screen go into the viewer's own profile, about the target. trusted and
        // own are captured once per render, so each handler flips the state as it was when drawn.
        AreaRights.Profile profile = rights().profile(viewer.getUUID());
        boolean admin = isAdmin(viewer);
        ServerPlayer online = online();
        UserBanListEntry ban = ban();
        boolean trusted = profile.trusts(target);
        boolean own = profile.hasOwnRights(target);

        ItemStack info = RightsMenu.head(target, targetName);
        info.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(Component.literal(targetName).withStyle(ChatFormatting.GOLD)));
        List<Component> infoLines = new ArrayList<>();
        infoLines.add(online != null
            ? RightsMenu.line("grenzland.terminal.online", "● Online", ChatFormatting.GREEN)
            : RightsMenu.line("grenzland.terminal.offline", "○ Offline", ChatFormatting.GRAY));
        infoLines.add(RightsMenu.plain(Component.translatableWithFallback("grenzland.terminal.area", "Gebiet: %s Blöcke",
            StartAreas.areaSize(server(), target)).withStyle(ChatFormatting.GRAY)));
        // Trust outranks own rights, which outrank the area default. A trusted player with own
        // rights therefore still shows as trusted.
        infoLines.add(trusted
            ? RightsMenu.line("grenzland.terminal.is_trusted", "Vertraut: darf in deinem Gebiet alles", ChatFormatting.GREEN)
            : own ? RightsMenu.line("grenzland.terminal.has_own", "Hat eigene Rechte in deinem Gebiet", ChatFormatting.AQUA)
            : RightsMenu.line("grenzland.terminal2.like_all", "Wie alle anderen: es gilt die Einstellung der Fläche", ChatFormatting.GRAY));
        // Dimension path and block coordinates are shown only to admins, and only while the target
        // is online.
        if (admin && online != null) {
            infoLines.add(RightsMenu.plain(Component.translatableWithFallback("grenzland.terminal.position",
                    "Position: %s, %s %s %s", online.level().dimension().identifier().getPath(),
                    online.getBlockX(), online.getBlockY(), online.getBlockZ()).withStyle(ChatFormatting.DARK_GRAY)));
        }
        if (admin && ban != null) {
            infoLines.add(RightsMenu.plain(Component.translatableWithFallback("grenzland.terminal.ban_info",
                "Gebannt %s – Grund: %s", Bans.until(ban.getExpires()), ban.getReasonMessage()).withStyle(ChatFormatting.RED)));
        }
        info.set(DataComponents.LORE, new ItemLore(infoLines));
        slots.setItem(0, info);

        slots.setItem(4, RightsMenu.button(Items.BOOK,
            Component.translatableWithFallback("grenzland.rights.help_title", "So geht's").withStyle(ChatFormatting.YELLOW),
            List.of(RightsMenu.line("grenzland.terminal2.help_1", "Hier stellst du ein, was dieser Spieler auf", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal2.help_2", "ALLEN deinen Flächen darf. Grün = darf, Rot = nicht.", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.help_3", "Nach dem ersten Klick hat er eigene Rechte;", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal2.help_4", "„Wie alle anderen“: dann gilt die Einstellung der Fläche.", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal2.help_5", "Auf Flächen unter 3 Breite darf jeder alles.", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.rights.info_3", "Durchlaufen darf jeder überall.", ChatFormatting.GRAY))));
        icons.put(4, "help");
        closeButton(8);

        // row 2: what this player may do on your land
        AreaRights.Flag[] flags = AreaRights.Flag.values();
        // allows() gives the effective permission per flag. Glint marks allowed flags, and the
        // icon name takes the form flag_<key>_on or flag_<key>_off.
        for (int i = 0; i < flags.length; i++) {
            AreaRights.Flag flag = flags[i];
            boolean allowed = profile.allows(target, flag);
            ItemStack icon = new ItemStack(flag.icon);
            icon.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(
                Component.literal(allowed ? "✔ " : "✘ ").append(flag.title())
                    .withStyle(allowed ? ChatFormatting.GREEN : ChatFormatting.RED)));
            icon.set(DataComponents.LORE, RightsMenu.lore(
                RightsMenu.plain(flag.description().copy().withStyle(ChatFormatting.GRAY)),
                RightsMenu.plain(Component.empty()),
                trusted
                    ? RightsMenu.line("grenzland.terminal.flag_trusted", "Vertraut – darf alles. Erst „Vertrauen“ ausschalten.", ChatFormatting.YELLOW)
                    : (allowed
                        ? RightsMenu.line("grenzland.terminal.flag_yes", "Darf das in deinem Gebiet.", ChatFormatting.GREEN)
                        : RightsMenu.line("grenzland.terminal.flag_no", "Darf das in deinem Gebiet nicht.", ChatFormatting.RED)),
                trusted ? RightsMenu.plain(Component.empty())
                    : RightsMenu.line("grenzland.rights.click_toggle", "Klick: umschalten", ChatFormatting.DARK_GRAY)));
            icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, allowed);
            // Removing the attribute modifier component keeps tool or weapon icons from listing
            // attribute lines under the flag text.
            icon.remove(DataComponents.ATTRIBUTE_MODIFIERS);
            slots.setItem(FLAG_START + i, icon);
            icons.put(FLAG_START + i, "flag_" + flag.key() + (allowed ? "_on" : "_off"));
            // While the target is trusted, no handler is stored, so the toggles do nothing. The
            // lore tells the viewer to remove trust first.
            if (!trusted) {
                actions.put(FLAG_START + i, () -> {
                    // Writes the opposite of the rendered state. The click pitch is high when
                    // granting and low when revoking.
                    rights().setPlayerAllowed(viewer.getUUID(), target, flag, !allowed);
                    click(!allowed);
                });
            }
        }

        // row 4: actions
        ItemStack trust = RightsMenu.button(Items.NAME_TAG,
            Component.translatableWithFallback(trusted ? "grenzland.terminal.trust_on" : "grenzland.terminal.trust_off",
                    trusted ? "✔ Vertraut" : "Vertrauen")
                .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.AQUA),
            List.of(RightsMenu.line("grenzland.rights.pick_1", "Vertraute Spieler dürfen in deinem Gebiet alles.", ChatFormatting.GRAY),
                trusted ? RightsMenu.line("grenzland.rights.click_remove", "Klick: nicht mehr vertrauen", ChatFormatting.DARK_GRAY)
                    : RightsMenu.line("grenzland.rights.click_trust", "Klick: vertrauen – darf in deinem Gebiet alles", ChatFormatting.DARK_GRAY)));
        trust.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, trusted);
        slots.setItem(27, trust);
        icons.put(27, trusted ? "trust_on" : "trust_off");
        // Toggles trust using the trusted value captured at render time. The following refresh
        // then redraws the flags as locked or editable.
        actions.put(27, () -> {
            rights().setTrusted(viewer.getUUID(), target, !trusted);
            click(!trusted);
        });

        slots.setItem(29, RightsMenu.button(Items.DYE.lime(),
            Component.translatableWithFallback("grenzland.rights.all_open", "Alles erlauben").withStyle(ChatFormatting.GREEN),
            List.of(RightsMenu.line("grenzland.terminal.all_open_1", "Dieser Spieler darf in deinem Gebiet alles.", ChatFormatting.GRAY))));
        icons.put(29, "player_open");
        actions.put(29, () -> {
            // Sets every flag for this player to allowed. The button in slot 30 does the same with
            // false.
            rights().setPlayerAll(viewer.getUUID(), target, true);
            click(true);
        });

        slots.setItem(30, RightsMenu.button(Items.DYE.red(),
            Component.translatableWithFallback("grenzland.rights.all_closed", "Alles sperren").withStyle(ChatFormatting.RED),
            List.of(RightsMenu.line("grenzland.terminal.all_closed_1", "Dieser Spieler darf in deinem Gebiet nichts tun", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.all_closed_2", "(durchlaufen darf er trotzdem).", ChatFormatting.GRAY))));
        icons.put(30, "player_closed");
        actions.put(30, () -> {
            rights().setPlayerAll(viewer.getUUID(), target, false);
            click(false);
        });

        slots.setItem(31, RightsMenu.button(Items.CLOCK,
            Component.translatableWithFallback("grenzland.terminal.reset", "Wie alle anderen")
                .withStyle(own ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
            List.of(RightsMenu.line("grenzland.terminal.reset_1", "Eigene Rechte löschen; dann gilt für ihn", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.reset_2", "dasselbe wie für alle (siehe /rechte).", ChatFormatting.GRAY))));
        icons.put(31, "reset");
        actions.put(31, () -> {
            // Drops the target's own entries so the area defaults apply again. After the refresh
            // the info line falls back to the default text.
            rights().resetPlayer(viewer.getUUID(), target);
            click(true);
        });

        slots.setItem(35, RightsMenu.button(Items.SHIELD,
            Component.translatableWithFallback("grenzland.terminal2.all_rights", "Deine Flächen & Rechte …").withStyle(ChatFormatting.AQUA),
            List.of(RightsMenu.line("grenzland.terminal2.all_rights_1", "Öffnet /rechte: was alle anderen auf", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal2.all_rights_2", "jeder deiner Flächen dürfen.", ChatFormatting.GRAY))));
        icons.put(35, "all_rights");
        // Opens the viewer's own area rights. If that opens another menu, viewer.containerMenu is
        // no longer this one and clicked() skips the refresh.
        actions.put(35, () -> RightsMenu.open(viewer, viewer.getUUID(), viewer.getName().getString()));

        slots.setItem(33, RightsMenu.button(Items.GOLD_INGOT,
            Component.translatableWithFallback("grenzland.terminal.sell", "Grundstück verkaufen …").withStyle(ChatFormatting.GOLD),
            List.of(RightsMenu.line("grenzland.terminal.sell_1", "Verkauft das Stück, auf dem du stehst – oder einen", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.sell_2", "abgesteckten Teil daraus – an diesen Spieler.", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.sell_3", "Den Preis legst du fest (jedes Item).", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal2.sell_4", "Geht auch direkt: /verkaufen <Name>", ChatFormatting.DARK_GRAY))));
        icons.put(33, "sell");
        // Hands the viewer and target over to LandSale, which handles the rest of the sale.
        actions.put(33, () -> LandSale.startSale(viewer, target, targetName));

        if (admin) {
            // The admin tools occupy slots 45–50, the same range that clicked() checks again for
            // admin permission.
            fillAdmin(online, ban);
        }

        slots.setItem(52, RightsMenu.button(Items.OAK_DOOR,
            Component.translatableWithFallback("grenzland.terminal.other", "Anderer Spieler …").withStyle(ChatFormatting.YELLOW), List.of()));
        icons.put(52, "other_player");
        // Returns to the picker. target stays set, but the picker never reads it.
        actions.put(52, () -> {
            mode = Mode.PICK;
            click(true);
        });
        closeButton(53);
    }

    private void fillAdmin(ServerPlayer online, UserBanListEntry ban) {
        // row 6: admin tools
        if (online != null) {
            slots.setItem(45, RightsMenu.button(Items.ENDER_PEARL,
                Component.translatableWithFallback("grenzland.terminal.teleport", "Zu ihm teleportieren").withStyle(ChatFormatting.LIGHT_PURPLE),
                List.of(RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY))));
            icons.put(45, "teleport");
            actions.put(45, () -> {
                // The target is looked up again at click time because they may have left since the
                // layout was drawn. The menu closes first, so clicked() skips the refresh
                // afterwards.
                ServerPlayer now = online();
                viewer.closeContainer();
                if (now != null) {
                    // An empty relative set means absolute coordinates. The viewer arrives at the
                    // target's exact position and facing in the target's dimension.
                    viewer.teleportTo(now.level(), now.getX(), now.getY(), now.getZ(), Set.of(), now.getYRot(), now.getXRot(), true);
                }
            });
            slots.setItem(46, RightsMenu.button(Items.FEATHER,
                Component.translatableWithFallback("grenzland.terminal.kick", "Kicken").withStyle(ChatFormatting.GOLD),
                List.of(RightsMenu.line("grenzland.terminal.kick_1", "Wirft ihn vom Server; er kann sofort wieder rein.", ChatFormatting.GRAY),
                    RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY))));
            icons.put(46, "kick");
            actions.put(46, () -> {
                // Also looked up again at click time. If the target has already gone, only the low
                // click sound plays and the refresh shows the offline notice.
                ServerPlayer now = online();
                if (now != null) {
                    now.connection.disconnect(Component.translatableWithFallback("grenzland.terminal.kicked",
                        "Du wurdest von %s vom Server geworfen.", viewer.getName().getString()));
                    // Reports the kick to operators as command feedback.
                    notifyOps(Component.translatableWithFallback("grenzland.terminal.kick_done",
                        "%s wurde von %s gekickt.", targetName, viewer.getName().getString()));
                }
                click(false);
            });
        } else {
            slots.setItem(45, RightsMenu.button(Items.DYE.gray(),
                Component.translatableWithFallback("grenzland.terminal.not_online", "Teleportieren / Kicken: Spieler ist offline")
                    .withStyle(ChatFormatting.DARK_GRAY),
                List.of()));
            icons.put(45, "offline");
        }

        // row 6: banning
        if (ban == null) {
            slots.setItem(48, RightsMenu.button(Items.MACE,
                Component.translatableWithFallback("grenzland.terminal.ban", "Bannen …").withStyle(ChatFormatting.RED),
                List.of(RightsMenu.line("grenzland.terminal.ban_1", "Als Nächstes wählst du, wie lange,", ChatFormatting.GRAY),
                    RightsMenu.line("grenzland.terminal.ban_2", "und danach den Grund.", ChatFormatting.GRAY),
                    RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY))));
            icons.put(48, "ban");
            // Starts the wizard. The length is chosen first, then the reason.
            actions.put(48, () -> {
                mode = Mode.BAN_LENGTH;
                click(false);
            });
        } else {
            slots.setItem(48, RightsMenu.button(Items.TOTEM_OF_UNDYING,
                Component.translatableWithFallback("grenzland.terminal.unban", "Entbannen").withStyle(ChatFormatting.GREEN),
                List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.terminal.ban_info",
                    "Gebannt %s – Grund: %s", Bans.until(ban.getExpires()), ban.getReasonMessage()).withStyle(ChatFormatting.RED)),
                    RightsMenu.line("grenzland.terminal.unban_1", "Klick: Bann aufheben (wie /pardon)", ChatFormatting.DARK_GRAY))));
            icons.put(48, "unban");
            actions.put(48, () -> {
                // Removes the entry under the same NameAndId that ban() looks up, then reports the
                // unban. After the refresh, slot 48 offers banning again.
                server().getPlayerList().getBans().remove(new NameAndId(target, targetName));
                notifyOps(Component.translatableWithFallback("grenzland.terminal.unban_done",
                    "%s wurde von %s entbannt.", targetName, viewer.getName().getString()));
                click(true);
            });
        }

        slots.setItem(50, RightsMenu.button(Items.MAP,
            Component.translatableWithFallback("grenzland.terminal2.their_rights", "Seine Flächen & Rechte …").withStyle(ChatFormatting.AQUA),
            List.of(RightsMenu.line("grenzland.terminal2.their_rights_1", "Öffnet /rechte für die Flächen dieses Spielers.", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY))));
        icons.put(50, "their_rights");
        // Opens the rights screen for the target's areas rather than the viewer's.
        actions.put(50, () -> RightsMenu.open(viewer, target, targetName));
    }

    private void fillBanLength() {
        slots.setItem(4, banHead(Component.translatableWithFallback("grenzland.terminal.ban_length",
            "Wie lange soll %s gebannt werden?", targetName)));
        // Only lengths marked inMenu get buttons, placed one after another from slot 19 in enum
        // order.
        int slot = 19;
        for (Bans.Length length : Bans.Length.values()) {
            if (!length.inMenu) {
                continue;
            }
            slots.setItem(slot, RightsMenu.button(length.icon, length.title().copy().withStyle(ChatFormatting.RED),
                List.of(RightsMenu.line("grenzland.terminal.ban_pick_length", "Klick: weiter zum Grund", ChatFormatting.DARK_GRAY))));
            // Each handler stores its length and moves to the reason step, which reads banLength.
            actions.put(slot, () -> {
                banLength = length;
                mode = Mode.BAN_REASON;
                click(false);
            });
            slot++;
        }
        // Back returns to the player panel without changing anything.
        backButton(Mode.PLAYER);
    }

    private void fillBanReason() {
        slots.setItem(4, banHead(Component.translatableWithFallback("grenzland.terminal.ban_reason",
            "Grund für den Bann von %s (%s)?", targetName, banLength.title())));
        int slot = 19;
        for (Reason reason : REASONS) {
            // Shows the translated reason when the client has the key, and the German text
            // otherwise.
            Component text = Component.translatableWithFallback("grenzland.terminal.reason." + reason.key(), reason.german());
            slots.setItem(slot, RightsMenu.button(reason.icon(), text.copy().withStyle(ChatFormatting.RED),
                List.of(RightsMenu.plain(Component.translatableWithFallback("grenzland.terminal.ban_now", "Klick: jetzt bannen (%s)", banLength.title())
                    .withStyle(ChatFormatting.DARK_GRAY)))));
            actions.put(slot, () -> {
                // Bans with the German reason text no matter what the viewer saw, then returns to
                // the player panel, which now offers unban if the ban was recorded.
                Bans.ban(server(), new NameAndId(target, targetName), viewer, banLength, reason.german());
                mode = Mode.PLAYER;
                click(false);
            });
            slot++;
        }
        slots.setItem(slot, RightsMenu.button(Items.WRITABLE_BOOK,
            Component.translatableWithFallback("grenzland.terminal.reason_own", "Eigener Grund …").withStyle(ChatFormatting.GOLD),
            List.of(RightsMenu.line("grenzland.terminal.reason_own_1", "Das Menü schließt sich; schreibe den Grund", ChatFormatting.GRAY),
                RightsMenu.line("grenzland.terminal.reason_own_2", "dann in den Chat (wird nicht gesendet).", ChatFormatting.GRAY))));
        // Closes the menu and hands the pending ban, with the chosen length, to Bans.askReason,
        // which waits for the reason as chat input.
        actions.put(slot, () -> {
            viewer.closeContainer();
            Bans.askReason(viewer, new NameAndId(target, targetName), banLength);
        });
        // Back goes to the length step, so a different length can be picked.
        backButton(Mode.BAN_LENGTH);
    }

    /**
     * Slot 4 header for both wizard steps: the target's head with a red title and an admin-only
     * note.
     */
    private ItemStack banHead(Component title) {
        ItemStack stack = RightsMenu.head(target, targetName);
        stack.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(title.copy().withStyle(ChatFormatting.RED)));
        stack.set(DataComponents.LORE, RightsMenu.lore(RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY)));
        return stack;
    }

    /**
     * Every back button sits at slot 49 and only switches the mode. The next refresh redraws
     * everything else.
     */
    private void backButton(Mode back) {
        slots.setItem(49, RightsMenu.button(Items.OAK_DOOR,
            Component.translatableWithFallback("grenzland.rights.back_short", "Zurück").withStyle(ChatFormatting.YELLOW), List.of()));
        icons.put(49, "back");
        actions.put(49, () -> {
            mode = back;
            click(true);
        });
    }

    /**
     * Closing does not change the stored state. A later open() builds a fresh menu anyway.
     */
    private void closeButton(int slot) {
        slots.setItem(slot, RightsMenu.button(Items.BARRIER,
            Component.translatableWithFallback("grenzland.rights.close", "Schließen").withStyle(ChatFormatting.RED), List.of()));
        icons.put(slot, "close");
        actions.put(slot, viewer::closeContainer);
    }

    private void notifyOps(Component message) {
        // Passing true to sendSuccess broadcasts the message to other operators as admin command
        // feedback.
        viewer.createCommandSourceStack().sendSuccess(() -> message, true);
    }

    /**
     * A null player argument means the sound goes to everyone nearby, the viewer included. Pitch
     * is 1.3 for positive actions and 0.8 for negative ones.
     */
    private void click(boolean positive) {
        viewer.level().playSound(null, viewer.getX(), viewer.getY(), viewer.getZ(),
            SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5F, positive ? 1.3F : 0.8F);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        Runnable action = player == viewer && slotId >= 0 && slotId < slots.getContainerSize()
            ? actions.get(slotId) : null;
        if (action != null) {
            // Admin status is checked again here, because a handler drawn for an admin could still
            // be clicked after permission was lost. The affected range covers every wizard button
            // and slots 45–50 on the player panel.
            boolean adminAction = mode == Mode.BAN_LENGTH || mode == Mode.BAN_REASON
                || (mode == Mode.PLAYER && slotId >= 45 && slotId <= 50);
            if (!adminAction || isAdmin(viewer)) {
                action.run();
            }
            // Skipped once a handler has closed or replaced this menu, since rebuilding a menu
            // that is no longer open would be pointless.
            if (viewer.containerMenu == this) {
                refresh();
            }
        }
        // Always resyncs the whole menu, overriding any item move the client predicted for the
        // click.
        sendAllDataToRemote();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only for the player it was built for.
        return player == viewer;
    }
}
