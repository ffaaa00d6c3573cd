/*
 * Shows a server-side 9x6 chest menu that works as a per-player terminal. Every button is an item
 * in one SimpleContainer, and refresh() redraws that container for the current Mode. Each fill
 * method places its items and registers a Runnable per slot in actions. clicked() runs the
 * Runnable for the clicked slot and redraws if this menu is still open. The menu moves from PICK
 * (paged player list) to PLAYER (flags and trust in the viewer's area, plus kick, teleport and ban
 * for admins), and on through BAN_LENGTH and BAN_REASON until Bans.ban or Bans.askReason is
 * called.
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
import net.minecraft.server.players.UserBanListEntry;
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

/**
 * Der Spieler-Terminal. Anders als RightsMenu (Blick auf das eigene Gebiet)
 * dreht es den Blick um: Was darf ein bestimmter Spieler in deinem Gebiet,
 * und – für Admins – Kick, Ban und Teleport.
 *
 * Ban-Dauer und -Grund werden über eine zweite und dritte Auswahl-Seite
 * gewählt; ein eigener Knopf erlaubt, den Grund frei im Chat zu tippen.
 *
 * Änderungen an den Spielerknöpfen werden sofort übernommen.
 */
public class TerminalMenu extends ChestMenu {
    /**
     * ROWS * 9 = 54 slots, the size of the container that open() creates for GENERIC_9x6.
     */
    private static final int ROWS = 6;
    /**
     * 45 heads fill the first five rows (slots 0–44), so the bottom row (45–53) stays free for
     * paging and close buttons.
     */
    private static final int PER_PAGE = 45;
    /**
     * Flag i goes into slot 9 + i, starting at the second row.
     */
    private static final int FLAG_START = 9;

    /**
     * Picks which fill method refresh() calls. clicked() treats both ban modes, and slots 45–50 in
     * PLAYER, as admin actions.
     */
    private enum Mode {PICK, PLAYER, BAN_LENGTH, BAN_REASON}

    /**
     * key forms the translation key "grenzland.terminal.reason." + key. german is both the
     * fallback text and the exact reason string handed to Bans.ban.
     */
    private record Reason(String key, String german, Item icon) {
    }

    /** Häufige Ban-Gründe als Knöpfe – der deutsche Text wird als Grund
     *  an den Bann übergeben. */
    private static final List<Reason> REASONS = List.of(
            new Reason("griefing", "Griefing (fremde Sachen zerstört)", Items.TNT),
            new Reason("insult", "Beleidigung / Belästigung", Items.PAPER),
            new Reason("cheating", "Cheating / Hacks", Items.REDSTONE),
            new Reason("spam", "Spam / Werbung", Items.BOOK),
            new Reason("theft", "Diebstahl", Items.CHEST),
            new Reason("rules", "Verstoß gegen die Regeln", Items.IRON_BARS)
    );

    /**
     * Only this player's clicks run actions, and stillValid holds only for this player.
     */
    private final ServerPlayer viewer;
    /**
     * The same container is passed to super, so writing here changes what the chest shows.
     */
    private final SimpleContainer slots;
    /**
     * Maps slot index to click handler. It is cleared on every refresh, so only the buttons of the
     * current mode respond, and slots without an entry do nothing.
     */
    private final Map<Integer, Runnable> actions = new HashMap<>();

    private Mode mode;
    /**
     * Null only when the menu was opened without a target. fillPlayer, fillAdmin and the ban pages
     * use target without a null check, so a PICK entry sets it before mode becomes PLAYER.
     */
    private UUID target;
    private String targetName;
    /**
     * Set by a BAN_LENGTH button just before switching to BAN_REASON. fillBanReason reads it to
     * build titles and the ban.
     */
    private Bans.Length banLength;
    /**
     * Zero-based picker page. It is not reset when switching to PLAYER, so returning to PICK shows
     * the same page, clamped again.
     */
    private int page;

    private TerminalMenu(int id, Inventory inventory, ServerPlayer viewer,
                         UUID target, String targetName, SimpleContainer slots) {
        // The container must hold ROWS * 9 slots to match GENERIC_9x6.
        super(MenuType.GENERIC_9x6, id, inventory, slots, ROWS);
        this.viewer = viewer;
        this.slots = slots;
        this.target = target;
        this.targetName = targetName;
        // Without a target the terminal starts at the player picker.
        this.mode = target == null ? Mode.PICK : Mode.PLAYER;
        // Fills the grid during construction, so the first sync to the client already shows the
        // buttons.
        refresh();
    }

    /** target == null → direkt auf die Spielerwahl springen */
    public static void open(ServerPlayer viewer, UUID target, String targetName) {
        // The title is fixed once per opening. Picking another player inside the menu changes mode
        // and target but not this title.
        Component title = target == null
                ? Component.translatableWithFallback("grenzland.terminal.title_pick",
                "Terminal – Spieler wählen")
                : Component.translatableWithFallback("grenzland.terminal.title", "Terminal: %s", targetName);
        // Each opening gets a new 54-slot container and a new TerminalMenu, so no state carries
        // over between openings.
        viewer.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new TerminalMenu(id, inventory, viewer, target, targetName,
                        new SimpleContainer(ROWS * 9)),
                title));
    }

    /**
     * Evaluated fresh on each call through the player's command source. This lets clicked()
     * recheck rights at click time.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return Commands.hasPermission(Commands.LEVEL_ADMINS).test(player.createCommandSourceStack());
    }

    /** Wählbare Spieler: die bekannten Spieler aus AreaRights, für Admins
     *  zusätzlich jeder gespeicherte Spieler, nach Namen sortiert. */
    public static List<Map.Entry<UUID, String>> players(MinecraftServer server, ServerPlayer viewer) {
        // Copied into a mutable ArrayList so the admin branch can append to it.
        List<Map.Entry<UUID, String>> result = new ArrayList<>(AreaRights.knownPlayers(server, viewer.getUUID()));
        if (isAdmin(viewer)) {
            // shown.add returns false for UUIDs already present, which keeps each player once in
            // the list.
            Set<UUID> shown = new HashSet<>();
            result.forEach(e -> shown.add(e.getKey()));
            // Keys of playerNames are UUID strings. A key that UUID.fromString rejects is skipped
            // by the empty catch.
            GrenzlandState.get(server).playerNames().forEach((id, name) -> {
                try {
                    UUID uuid = UUID.fromString(id);
                    // The viewer never appears in the list.
                    if (!uuid.equals(viewer.getUUID()) && shown.add(uuid)) {
                        result.add(Map.entry(uuid, name));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            });
            // Sorting happens only in the admin branch; non-admins keep the order from
            // knownPlayers. The comparator compares names without regard to case, so "bob" sorts
            // before "Carl".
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
     * Null when no target is set or the target is offline. The check runs against the live player
     * list on each call.
     */
    private ServerPlayer online() {
        return target == null ? null : server().getPlayerList().getPlayer(target);
    }

    /**
     * Null when no target is set or the target has no ban entry.
     */
    private UserBanListEntry ban() {
        return target == null ? null
                : server().getPlayerList().getBans().get(new NameAndId(target, targetName));
    }

    /**
     * Rebuilds the whole view: drops all handlers, lays filler over all 54 slots, then lets the
     * mode's fill method overwrite the slots it uses.
     */
    private void refresh() {
        actions.clear();
        ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
        // A blank name and a hidden tooltip make the filler pane show nothing on hover.
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        filler.set(DataComponents.TOOLTIP_DISPLAY, new TooltipDisplay(true, new LinkedHashSet<>()));
        for (int i = 0; i < slots.getContainerSize(); i++) {
            // Each slot gets its own copy, so no ItemStack instance is shared between slots.
            slots.setItem(i, filler.copy());
        }
        switch (mode) {
            case PICK -> fillPicker();
            case PLAYER -> fillPlayer();
            case BAN_LENGTH -> fillBanLength();
            case BAN_REASON -> fillBanReason();
        }
        // Pushes the changed slots to the client.
        broadcastChanges();
    }

    // --- Modus "Spielerwahl" ---

    private void fillPicker() {
        // Rebuilt on each refresh, so online and banned markers reflect the moment of drawing.
        List<Map.Entry<UUID, String>> players = players(server(), viewer);
        var bans = server().getPlayerList().getBans();
        // Ceiling division with at least one page. For example, 46 players give (46 + 44) / 45 = 2
        // pages, and 0 players give max(1, 0) = 1.
        int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
        // Keeps page in range if the list shrank. For example, page 2 with 50 players (2 pages)
        // becomes 1.
        page = Math.clamp(page, 0, pages - 1);

        for (int i = 0; i < PER_PAGE; i++) {
            // Absolute list position. For example, page 1, slot 3 gives 45 + 3 = 48.
            int index = page * PER_PAGE + i;
            if (index >= players.size()) {
                // Slots past the end of the list are left empty rather than showing filler.
                slots.setItem(i, ItemStack.EMPTY);
                continue;
            }
            UUID id = players.get(index).getKey();
            String name = players.get(index).getValue();
            boolean isOnline = server().getPlayerList().getPlayer(id) != null;
            boolean banned = bans.isBanned(new NameAndId(id, name));
            ItemStack skull = RightsMenu.head(id, name);
            // Banned red takes precedence over online green, and offline players are white.
            skull.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(
                    Component.literal(name).withStyle(banned ? ChatFormatting.RED
                            : isOnline ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
            skull.set(DataComponents.LORE, RightsMenu.lore(
                    banned ? RightsMenu.line("grenzland.terminal.banned", "Gebannt", ChatFormatting.RED)
                            : isOnline ? RightsMenu.line("grenzland.terminal.online", "● Online", ChatFormatting.GREEN)
                            : RightsMenu.line("grenzland.terminal.offline", "○ Offline", ChatFormatting.GRAY),
                    RightsMenu.line("grenzland.terminal.click_open", "Klick: Terminal öffnen", ChatFormatting.DARK_GRAY)));
            slots.setItem(i, skull);
            // The lambda captures this entry's id and name. After it runs, clicked() calls
            // refresh(), which draws the PLAYER view for the new target.
            actions.put(i, () -> {
                target = id;
                targetName = name;
                mode = Mode.PLAYER;
                click(true);
            });
        }
        // Slot 22 is the middle of the grid: row 3, column 5.
        if (players.isEmpty()) {
            slots.setItem(22, RightsMenu.button(Items.BARRIER,
                    Component.translatableWithFallback("grenzland.rights.nobody", "Noch keine anderen Spieler bekannt")
                            .withStyle(ChatFormatting.GRAY), List.of()));
        }
        // The back arrow appears only after the first page.
        if (page > 0) {
            slots.setItem(45, RightsMenu.button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.prev", "← Zurückblättern")
                            .withStyle(ChatFormatting.YELLOW), List.of()));
            actions.put(45, () -> {
                page--;
                click(true);
            });
        }
        // The label is 1-based, e.g. "Seite 2 von 3" for page 1.
        slots.setItem(49, RightsMenu.button(Items.PAPER,
                Component.translatableWithFallback("grenzland.rights.page", "Seite %s von %s", page + 1, pages)
                        .withStyle(ChatFormatting.GRAY), List.of()));
        // On the last page, slot 53 holds the close button instead of a next arrow.
        if (page < pages - 1) {
            slots.setItem(53, RightsMenu.button(Items.ARROW,
                    Component.translatableWithFallback("grenzland.rights.next", "Weiterblättern →")
                            .withStyle(ChatFormatting.YELLOW), List.of()));
            actions.put(53, () -> {
                page++;
                click(true);
            });
        } else {
            closeButton(53);
        }
    }

    // --- Modus "Spielerverwaltung für einen Spieler" ---

    private void fillPlayer() {
        // The profile belongs to the viewer, so every flag and trust value below describes what
        // target may do in the viewer's area.
        AreaRights.Profile profile = rights().profile(viewer.getUUID());
        boolean admin = isAdmin(viewer);
        ServerPlayer online = online();
        UserBanListEntry ban = ban();
        // trusted overrides the single flags. own means target has player-specific rights set in
        // this profile.
        boolean trusted = profile.trusts(target);
        boolean own = profile.hasOwnRights(target);

        // Slot 0: Steckbrief
        ItemStack info = RightsMenu.head(target, targetName);
        info.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(
                Component.literal(targetName).withStyle(ChatFormatting.GOLD)));
        List<Component> infoLines = new ArrayList<>();
        infoLines.add(online != null
                ? RightsMenu.line("grenzland.terminal.online", "● Online", ChatFormatting.GREEN)
                : RightsMenu.line("grenzland.terminal.offline", "○ Offline", ChatFormatting.GRAY));
        infoLines.add(RightsMenu.plain(Component.translatableWithFallback(
                "grenzland.terminal.area", "Gebiet: %s Blöcke",
                StartAreas.areaSize(server(), target)).withStyle(ChatFormatting.GRAY)));
        // Priority is trusted, then own rights, then the default shared with everyone.
        infoLines.add(trusted
                ? RightsMenu.line("grenzland.terminal.is_trusted",
                "Vertraut: darf in deinem Gebiet alles", ChatFormatting.GREEN)
                : own
                ? RightsMenu.line("grenzland.terminal.has_own",
                "Hat eigene Rechte in deinem Gebiet", ChatFormatting.AQUA)
                : RightsMenu.line("grenzland.terminal.like_all",
                "In deinem Gebiet: wie alle anderen", ChatFormatting.GRAY));
        // The position line is shown only to admins, and only while the target is online.
        if (admin && online != null) {
            infoLines.add(RightsMenu.plain(Component.translatableWithFallback(
                    "grenzland.terminal.position", "Position: %s, %s %s %s",
                    online.level().dimension().identifier().getPath(),
                    online.getBlockX(), online.getBlockY(), online.getBlockZ()
            ).withStyle(ChatFormatting.DARK_GRAY)));
        }
        // Expiry and reason of an existing ban are shown only to admins.
        if (admin && ban != null) {
            infoLines.add(RightsMenu.plain(Component.translatableWithFallback(
                    "grenzland.terminal.ban_info", "Gebannt %s – Grund: %s",
                    Bans.until(ban.getExpires()), ban.getReasonMessage()).withStyle(ChatFormatting.RED)));
        }
        info.set(DataComponents.LORE, new ItemLore(infoLines));
        slots.setItem(0, info);

        // Hilfe-Buch
        slots.setItem(4, RightsMenu.button(Items.BOOK,
                Component.translatableWithFallback("grenzland.rights.help_title", "So geht's")
                        .withStyle(ChatFormatting.YELLOW),
                List.of(
                        RightsMenu.line("grenzland.terminal.help_1",
                                "Hier stellst du ein, was dieser Spieler", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.help_2",
                                "in DEINEM Gebiet darf. Grün = darf, Rot = darf nicht.", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.help_3",
                                "Nach dem ersten Klick hat er eigene Rechte;", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.help_4",
                                "„Wie alle anderen“ setzt sie zurück.", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.rights.info_3",
                                "Durchlaufen darf jeder überall.", ChatFormatting.GRAY))));

        // Slot 8 is the top-right corner.
        closeButton(8);

        // Reihe 2: Spielerspezifische Rechte
        AreaRights.Flag[] flags = AreaRights.Flag.values();
        // Flags follow enum order, one slot each from FLAG_START.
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
                    trusted ? RightsMenu.line("grenzland.terminal.flag_trusted",
                            "Vertraut – darf alles. Erst „Vertrauen“ ausschalten.", ChatFormatting.YELLOW)
                            : allowed ? RightsMenu.line("grenzland.terminal.flag_yes",
                                    "Darf das in deinem Gebiet.", ChatFormatting.GREEN)
                                    : RightsMenu.line("grenzland.terminal.flag_no",
                                    "Darf das in deinem Gebiet nicht.", ChatFormatting.RED),
                    trusted ? RightsMenu.plain(Component.empty())
                            : RightsMenu.line("grenzland.rights.click_toggle", "Klick: umschalten",
                            ChatFormatting.DARK_GRAY)));
            // The glint marks allowed flags, in addition to the green colour.
            icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, allowed);
            // Removes the attribute modifiers the icon item carries, so its tooltip shows none of
            // them.
            icon.remove(DataComponents.ATTRIBUTE_MODIFIERS);
            slots.setItem(FLAG_START + i, icon);
            // Trusted players get no toggle handler; the lore asks the viewer to turn off trust
            // first.
            if (!trusted) {
                actions.put(FLAG_START + i, () -> {
                    // Writes the inverse of the value read at draw time. The click sound is higher
                    // when enabling, lower when disabling.
                    rights().setPlayerAllowed(viewer.getUUID(), target, flag, !allowed);
                    click(!allowed);
                });
            }
        }

        // Reihe 4: Vertrauen + Sammel-Aktionen
        ItemStack trust = RightsMenu.button(Items.NAME_TAG,
                Component.translatableWithFallback(trusted
                                ? "grenzland.terminal.trust_on" : "grenzland.terminal.trust_off",
                                trusted ? "✔ Vertraut" : "Vertrauen")
                        .withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.AQUA),
                List.of(RightsMenu.line("grenzland.rights.pick_1",
                                "Vertraute Spieler dürfen in deinem Gebiet alles.", ChatFormatting.GRAY),
                        trusted ? RightsMenu.line("grenzland.rights.click_remove",
                                "Klick: nicht mehr vertrauen", ChatFormatting.DARK_GRAY)
                                : RightsMenu.line("grenzland.rights.click_trust",
                                "Klick: vertrauen – darf in deinem Gebiet alles", ChatFormatting.DARK_GRAY)));
        trust.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, trusted);
        // Slot 27 opens the fourth row. The handler flips trust using the value captured when the
        // view was drawn.
        slots.setItem(27, trust);
        actions.put(27, () -> {
            rights().setTrusted(viewer.getUUID(), target, !trusted);
            click(!trusted);
        });

        slots.setItem(29, RightsMenu.button(Items.DYE.lime(),
                Component.translatableWithFallback("grenzland.rights.all_open", "Alles erlauben")
                        .withStyle(ChatFormatting.GREEN),
                List.of(RightsMenu.line("grenzland.terminal.all_open_1",
                        "Dieser Spieler darf in deinem Gebiet alles.", ChatFormatting.GRAY))));
        // Sets every flag for target to allowed in the viewer's profile.
        actions.put(29, () -> {
            rights().setPlayerAll(viewer.getUUID(), target, true);
            click(true);
        });

        slots.setItem(30, RightsMenu.button(Items.DYE.red(),
                Component.translatableWithFallback("grenzland.rights.all_closed", "Alles sperren")
                        .withStyle(ChatFormatting.RED),
                List.of(RightsMenu.line("grenzland.terminal.all_closed_1",
                                "Dieser Spieler darf in deinem Gebiet nichts tun", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.all_closed_2",
                                "(durchlaufen darf er trotzdem).", ChatFormatting.GRAY))));
        actions.put(30, () -> {
            // Sets every flag for target to denied in the viewer's profile.
            rights().setPlayerAll(viewer.getUUID(), target, false);
            click(false);
        });

        slots.setItem(31, RightsMenu.button(Items.CLOCK,
                Component.translatableWithFallback("grenzland.terminal.reset", "Wie alle anderen")
                        .withStyle(own ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                List.of(RightsMenu.line("grenzland.terminal.reset_1",
                                "Eigene Rechte löschen; dann gilt für ihn", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.reset_2",
                                "dasselbe wie für alle (siehe /rechte).", ChatFormatting.GRAY))));
        actions.put(31, () -> {
            // Removes target's own rights from the viewer's profile; the flags then show what
            // profile.allows returns without them.
            rights().resetPlayer(viewer.getUUID(), target);
            click(true);
        });

        slots.setItem(35, RightsMenu.button(Items.SHIELD,
                Component.translatableWithFallback("grenzland.terminal.all_rights", "Rechte für alle Spieler …")
                        .withStyle(ChatFormatting.AQUA),
                List.of(RightsMenu.line("grenzland.terminal.all_rights_1",
                                "Öffnet /rechte: was alle Spieler", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.all_rights_2", "in deinem Gebiet dürfen.", ChatFormatting.GRAY))));
        // Opens RightsMenu for the viewer's own area, under the viewer's own name.
        actions.put(35, () -> RightsMenu.open(viewer, viewer.getUUID(), viewer.getName().getString()));

        // Reihe 6: Admin-Aktionen
        if (admin) {
            // Admin buttons are drawn only for admins. clicked() checks admin rights again for
            // slots 45–50 when a click arrives.
            fillAdmin(online, ban);
        }

        // Reihe 6: Navigation
        slots.setItem(52, RightsMenu.button(Items.OAK_DOOR,
                Component.translatableWithFallback("grenzland.terminal.other", "Anderer Spieler …")
                        .withStyle(ChatFormatting.YELLOW), List.of()));
        actions.put(52, () -> {
            // Back to the picker; target stays set until another head is chosen.
            mode = Mode.PICK;
            click(true);
        });
        // Slot 53 closes the menu, as on the picker's last page.
        closeButton(53);
    }

    // --- Admin-Knöpfe ---

    private void fillAdmin(ServerPlayer online, UserBanListEntry ban) {
        // Slot 45/46: teleportieren / kicken
        if (online != null) {
            // Teleport and kick are offered only if the target was online when the view was drawn.
            slots.setItem(45, RightsMenu.button(Items.ENDER_PEARL,
                    Component.translatableWithFallback("grenzland.terminal.teleport", "Zu ihm teleportieren")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    List.of(RightsMenu.line("grenzland.terminal.admin", "Nur für Admins",
                            ChatFormatting.DARK_GRAY))));
            actions.put(45, () -> {
                // Looks the target up again at click time, since they may have left after the view
                // was drawn.
                ServerPlayer now = online();
                // The menu is closed before teleporting, even when the target is gone.
                viewer.closeContainer();
                if (now != null) {
                    // Moves the viewer to the target's level, position and facing.
                    viewer.teleportTo(now.level(), now.getX(), now.getY(), now.getZ(),
                            Set.of(), now.getYRot(), now.getXRot(), true);
                }
            });
            slots.setItem(46, RightsMenu.button(Items.FEATHER,
                    Component.translatableWithFallback("grenzland.terminal.kick", "Kicken")
                            .withStyle(ChatFormatting.GOLD),
                    List.of(RightsMenu.line("grenzland.terminal.kick_1",
                                    "Wirft ihn vom Server; er kann sofort wieder rein.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.terminal.admin", "Nur für Admins",
                                    ChatFormatting.DARK_GRAY))));
            actions.put(46, () -> {
                ServerPlayer now = online();
                if (now != null) {
                    // The disconnect message names the viewer as the one who kicked.
                    now.connection.disconnect(Component.translatableWithFallback(
                            "grenzland.terminal.kicked", "Du wurdest von %s vom Server geworfen.",
                            viewer.getName().getString()));
                    // Reported only when a kick actually happened.
                    notifyOps(Component.translatableWithFallback("grenzland.terminal.kick_done",
                            "%s wurde von %s gekickt.", targetName, viewer.getName().getString()));
                }
                // The low click sound plays whether or not a kick happened.
                click(false);
            });
        } else {
            // Placeholder with no handler: nothing happens on click.
            slots.setItem(45, RightsMenu.button(Items.DYE.gray(),
                    Component.translatableWithFallback("grenzland.terminal.not_online",
                            "Teleportieren / Kicken: Spieler ist offline").withStyle(ChatFormatting.DARK_GRAY),
                    List.of()));
        }

        // Slot 48: bannen / entbannen
        if (ban == null) {
            // Banning starts with the length page. The ban itself is only issued from BAN_REASON
            // or the chat prompt.
            slots.setItem(48, RightsMenu.button(Items.MACE,
                    Component.translatableWithFallback("grenzland.terminal.ban", "Bannen …")
                            .withStyle(ChatFormatting.RED),
                    List.of(RightsMenu.line("grenzland.terminal.ban_1",
                                    "Als Nächstes wählst du, wie lange,", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.terminal.ban_2",
                                    "und danach den Grund.", ChatFormatting.GRAY),
                            RightsMenu.line("grenzland.terminal.admin", "Nur für Admins",
                                    ChatFormatting.DARK_GRAY))));
            actions.put(48, () -> {
                mode = Mode.BAN_LENGTH;
                click(false);
            });
        } else {
            slots.setItem(48, RightsMenu.button(Items.TOTEM_OF_UNDYING,
                    Component.translatableWithFallback("grenzland.terminal.unban", "Entbannen")
                            .withStyle(ChatFormatting.GREEN),
                    List.of(RightsMenu.plain(Component.translatableWithFallback(
                                    "grenzland.terminal.ban_info", "Gebannt %s – Grund: %s",
                                    Bans.until(ban.getExpires()), ban.getReasonMessage())
                            .withStyle(ChatFormatting.RED)),
                            RightsMenu.line("grenzland.terminal.unban_1",
                                    "Klick: Bann aufheben (wie /pardon)", ChatFormatting.DARK_GRAY))));
            actions.put(48, () -> {
                // Removes the ban entry for target, then reports the unban. The following refresh
                // shows the ban button again.
                server().getPlayerList().getBans().remove(new NameAndId(target, targetName));
                notifyOps(Component.translatableWithFallback("grenzland.terminal.unban_done",
                        "%s wurde von %s entbannt.", targetName, viewer.getName().getString()));
                click(true);
            });
        }

        // Slot 50: seine Rechte in seinem Gebiet bearbeiten
        slots.setItem(50, RightsMenu.button(Items.MAP,
                Component.translatableWithFallback("grenzland.terminal.their_rights", "Rechte in seinem Gebiet …")
                        .withStyle(ChatFormatting.AQUA),
                List.of(RightsMenu.line("grenzland.terminal.their_rights_1",
                                "Öffnet /rechte für das Gebiet dieses Spielers.", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.admin", "Nur für Admins",
                                ChatFormatting.DARK_GRAY))));
        // Opens RightsMenu for target's area under target's name.
        actions.put(50, () -> RightsMenu.open(viewer, target, targetName));
    }

    // --- Modus "Ban-Dauer" ---

    private void fillBanLength() {
        slots.setItem(4, banHead(Component.translatableWithFallback(
                "grenzland.terminal.ban_length", "Wie lange soll %s gebannt werden?", targetName)));
        // Slot 19 is row 3, column 2. Each listed length takes the next slot.
        int slot = 19;
        for (Bans.Length length : Bans.Length.values()) {
            // Lengths with inMenu false are skipped and use no slot.
            if (!length.inMenu) {
                continue;
            }
            slots.setItem(slot, RightsMenu.button(length.icon,
                    length.title().copy().withStyle(ChatFormatting.RED),
                    List.of(RightsMenu.line("grenzland.terminal.ban_pick_length",
                            "Klick: weiter zum Grund", ChatFormatting.DARK_GRAY))));
            // Stores the chosen length in banLength, then switches to the reason page.
            actions.put(slot, () -> {
                banLength = length;
                mode = Mode.BAN_REASON;
                click(false);
            });
            slot++;
        }
        // Back returns to the PLAYER view for the same target.
        backButton(Mode.PLAYER);
    }

    // --- Modus "Ban-Grund" ---

    private void fillBanReason() {
        // Relies on banLength already being set by the length page.
        slots.setItem(4, banHead(Component.translatableWithFallback(
                "grenzland.terminal.ban_reason", "Grund für den Bann von %s (%s)?",
                targetName, banLength.title())));
        // The six REASONS fill slots 19–24, and the own-reason button lands in slot 25.
        int slot = 19;
        for (Reason reason : REASONS) {
            // Only the button text is translated; the ban uses reason.german().
            Component text = Component.translatableWithFallback("grenzland.terminal.reason." + reason.key(), reason.german());
            slots.setItem(slot, RightsMenu.button(reason.icon(), text.copy().withStyle(ChatFormatting.RED),
                    List.of(RightsMenu.plain(Component.translatableWithFallback(
                                    "grenzland.terminal.ban_now", "Klick: jetzt bannen (%s)", banLength.title())
                            .withStyle(ChatFormatting.DARK_GRAY)))));
            actions.put(slot, () -> {
                // Issues the ban with the German reason text, then returns to PLAYER, where slot
                // 48 now shows the unban button.
                Bans.ban(server(), new NameAndId(target, targetName), viewer,
                        banLength, reason.german());
                mode = Mode.PLAYER;
                click(false);
            });
            slot++;
        }
        // Eigener Grund: Menü schließen und den Grund im Chat abfragen
        slots.setItem(slot, RightsMenu.button(Items.WRITABLE_BOOK,
                Component.translatableWithFallback("grenzland.terminal.reason_own", "Eigener Grund …")
                        .withStyle(ChatFormatting.GOLD),
                List.of(RightsMenu.line("grenzland.terminal.reason_own_1",
                                "Das Menü schließt sich; schreibe den Grund", ChatFormatting.GRAY),
                        RightsMenu.line("grenzland.terminal.reason_own_2",
                                "dann in den Chat (wird nicht gesendet).", ChatFormatting.GRAY))));
        // Closes the menu first, then hands target and banLength to Bans.askReason so the reason
        // can be typed in chat.
        actions.put(slot, () -> {
            viewer.closeContainer();
            Bans.askReason(viewer, new NameAndId(target, targetName), banLength);
        });
        // Back goes to the length page; banLength keeps its value until another length is picked.
        backButton(Mode.BAN_LENGTH);
    }

    /**
     * Head of the target used as the title item on both ban pages, with an admins-only note.
     */
    private ItemStack banHead(Component title) {
        ItemStack stack = RightsMenu.head(target, targetName);
        stack.set(DataComponents.CUSTOM_NAME, RightsMenu.plain(title.copy().withStyle(ChatFormatting.RED)));
        stack.set(DataComponents.LORE, RightsMenu.lore(
                RightsMenu.line("grenzland.terminal.admin", "Nur für Admins", ChatFormatting.DARK_GRAY)));
        return stack;
    }

    /**
     * Every back button sits in slot 49, the bottom-row centre, and switches mode to back.
     */
    private void backButton(Mode back) {
        slots.setItem(49, RightsMenu.button(Items.OAK_DOOR,
                Component.translatableWithFallback("grenzland.rights.back_short", "Zurück")
                        .withStyle(ChatFormatting.YELLOW), List.of()));
        actions.put(49, () -> {
            mode = back;
            click(true);
        });
    }

    /**
     * The handler only closes the container; no state changes.
     */
    private void closeButton(int slot) {
        slots.setItem(slot, RightsMenu.button(Items.BARRIER,
                Component.translatableWithFallback("grenzland.rights.close", "Schließen")
                        .withStyle(ChatFormatting.RED), List.of()));
        actions.put(slot, viewer::closeContainer);
    }

    private void notifyOps(Component message) {
        // The second argument of sendSuccess is true, so the game's command feedback rules also
        // pass the message to other operators.
        viewer.createCommandSourceStack().sendSuccess(() -> message, true);
    }

    /**
     * With null as the player, the sound is sent to everyone nearby, the viewer included. Pitch is
     * 1.3 for positive actions and 0.8 for negative ones.
     */
    private void click(boolean positive) {
        viewer.level().playSound(null, viewer.getX(), viewer.getY(), viewer.getZ(),
                SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS,
                0.5f, positive ? 1.3f : 0.8f);
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Only the viewer's clicks inside the chest (0–53) look up a handler. Clicks in the
        // player's own inventory (54 and up) or outside the window (negative ids) get null.
        Runnable action = player == viewer && slotId >= 0 && slotId < slots.getContainerSize()
                ? actions.get(slotId) : null;
        if (action != null) {
            // For example, slot 48 in PLAYER counts as an admin action, but slot 52 does not.
            // Every slot on the two ban pages counts.
            boolean adminAction = mode == Mode.BAN_LENGTH || mode == Mode.BAN_REASON
                    || mode == Mode.PLAYER && slotId >= 45 && slotId <= 50;
            if (!adminAction || isAdmin(viewer)) { // Schutz, falls der Rang weg ist
                action.run();
            }
            // Redraws only if the handler left this menu open; handlers that close it skip the
            // redraw.
            if (viewer.containerMenu == this) { // Aktionen können das Menü schließen
                refresh();
            }
        }
        // super.clicked is never called, so no item moves. Resending all data replaces whatever
        // the client showed after its own click.
        sendAllDataToRemote();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only for the viewer it was built for.
        return player == viewer;
    }
}
