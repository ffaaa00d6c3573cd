/*
 * Builds a server-side 6×9 chest screen for one owner's area rights, in which every slot is a
 * display item and clicks never move items. Each render clears the slot-to-Runnable map, paints
 * filler, then fills either the overview (permission toggles, trusted heads, all-open and
 * all-closed buttons) or a paged picker of known players, registering one action per clickable
 * slot. A click runs that slot's action, which writes to AreaRights or changes the picking and
 * page fields. The screen is then redrawn from the stored state, so the lambdas' captured values
 * always match what is shown.
 */
package de.selleria.grenzland.border;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
import net.minecraft.world.level.ItemLike;

/**
 * The rights screen of an owner's area. The owner sees what they share with others: one toggle
 * per permission for ALL players, and "the players I trust", which get everything regardless of
 * the toggles.
 */
public class RightsMenu extends ChestMenu {
	private static final int ROWS = 6;
	/** First slot of the flag toggles. */
	private static final int FLAG_START = 9;
	/**
	 * First slot of the fifth row (row index 4): the picker button sits here, trusted heads take
	 * 37..43, and "more" takes 44. The all-open and all-closed buttons at +9 and +10 spill into
	 * the bottom row as slots 45 and 46.
	 */
	private static final int TRUST_ROW = 36;
	/** Trusted players shown directly on the first page (past them: "more" + the picker). */
	private static final int TRUST_SHOWN = 7;
	/** Player heads per page in the picker (top five rows; bottom row is navigation). */
	private static final int PER_PAGE = 45;

	/**
	 * The only player whose clicks are handled and for whom the menu stays valid.
	 */
	private final ServerPlayer viewer;
	private final UUID owner;
	private final String ownerName;
	private final SimpleContainer slots;
	/**
	 * Maps a container slot index to what a click there does. It is rebuilt on every refresh, so a
	 * slot without an entry (filler) ignores clicks.
	 */
	private final Map<Integer, Runnable> actions = new HashMap<>();
	/** Overview or the full-page player picker. */
	private boolean picking;
	/**
	 * Zero-based picker page. It is only meaningful while picking, and fillPicker clamps it into
	 * range.
	 */
	private int page;

	private RightsMenu(int id, Inventory inventory, ServerPlayer viewer, UUID owner,
					   String ownerName, SimpleContainer slots) {
		super(MenuType.GENERIC_9x6, id, inventory, slots, ROWS);
		this.viewer = viewer;
		this.owner = owner;
		this.ownerName = ownerName;
		this.slots = slots;
		// Fields are set first because refresh reads them. Filling in the constructor means the
		// first sync already carries the real items.
		refresh();
	}

	/** Opens the rights menu for {@code viewer} on {@code owner}'s area. */
	public static void open(ServerPlayer viewer, UUID owner, String ownerName) {
		// The owner gets a "your area" title, and anyone else gets one naming the owner.
		Component title = viewer.getUUID().equals(owner)
				? Component.translatableWithFallback("grenzland.rights.title",
				"Rechte in deinem Gebiet")
				: Component.translatableWithFallback("grenzland.rights.title_other",
				"Rechte im Gebiet von %s", ownerName);
		// Each open is a fresh menu that starts on the overview.
		viewer.openMenu(new SimpleMenuProvider(
				(id, inv, player) -> new RightsMenu(id, inv, viewer, owner, ownerName,
						new SimpleContainer(ROWS * 9)),
				title));
	}

	/**
	 * Rights are looked up from the server on every use rather than cached, so each redraw sees
	 * changes made elsewhere.
	 */
	private AreaRights rights() {
		return AreaRights.get(viewer.level().getServer());
	}

	/**
	 * Clearing the actions first is what drops handlers of the previous view; otherwise overview
	 * actions would linger on picker slots.
	 */
	private void refresh() {
		actions.clear();
		// Background: bare dark slots without tooltip, so every item that IS there stands out.
		ItemStack filler = new ItemStack(Items.STAINED_GLASS_PANE.gray());
		// A blank custom name plus the hidden tooltip leaves nothing to show on hover.
		filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
		filler.set(DataComponents.TOOLTIP_DISPLAY,
				new TooltipDisplay(true, new LinkedHashSet<>()));
		for (int i = 0; i < slots.getContainerSize(); i++) slots.setItem(i, filler.copy());

		if (picking) fillPicker();
		else fillOverview();
		// Pushes the repainted slots to the client right after the rebuild.
		broadcastChanges();
	}

	private void fillOverview() {
		AreaRights.Profile profile = rights().profile(owner);
		// Top row: whose rights these are, and what "open"/"closed" (i.e. trusted) mean.
		ItemStack info = head(owner, ownerName);
		info.set(DataComponents.CUSTOM_NAME, plain(
				Component.translatableWithFallback("grenzland.rights.info_title",
						"Gebiet von %s", ownerName).withStyle(ChatFormatting.GOLD)));
		info.set(DataComponents.LORE, lore(
				line("grenzland.rights.info_1",
						"Hier stellst du ein, was andere Spieler", ChatFormatting.GRAY),
				line("grenzland.rights.info_2",
						"in deinen freigeschalteten Spalten dürfen.", ChatFormatting.GRAY),
				line("grenzland.rights.info_3",
						"Durchlaufen darf jeder überall.", ChatFormatting.GRAY)));
		slots.setItem(0, info);
		ItemStack help = button(Items.BOOK,
				Component.translatableWithFallback("grenzland.rights.help_title", "So geht's")
						.withStyle(ChatFormatting.YELLOW),
				List.of(
						line("grenzland.rights.help_1",
								"Grün = alle dürfen das, Rot = nur du und deine Vertrauten.",
								ChatFormatting.GRAY),
						line("grenzland.rights.help_2",
								"Klick auf ein Recht schaltet es um.", ChatFormatting.GRAY),
						line("grenzland.rights.help_3",
								"Vertraute Spieler dürfen in deinem Gebiet alles.",
								ChatFormatting.GRAY),
						line("grenzland.rights.help_4",
								"Gilt für alle Spalten, die du freigeschaltet hast.",
								ChatFormatting.GRAY),
						line("grenzland.rights.help_5",
								"Rechte für einzelne Spieler: /terminal <Name>",
								ChatFormatting.GRAY)));
		slots.setItem(4, help);
		closeButton(8);

		// One toggle per flag.
		AreaRights.Flag[] flags = AreaRights.Flag.values();
		// Flags are laid out in enum order from slot 9 onward, one slot each.
		for (int i = 0; i < flags.length; i++) {
			AreaRights.Flag flag = flags[i];
			// The toggle state is captured here, so the action below writes its inverse; a redraw
			// after each click keeps the captured value current.
			boolean open = profile.allowsEveryone(flag);
			ItemStack icon = new ItemStack(flag.icon);
			icon.set(DataComponents.CUSTOM_NAME, plain(Component.literal(
							(open ? "✔ " : "✘ ")).append(flag.title())
					.withStyle(open ? ChatFormatting.GREEN : ChatFormatting.RED)));
			icon.set(DataComponents.LORE, lore(
					plain(flag.description().copy().withStyle(ChatFormatting.GRAY)),
					plain(Component.empty()),
					open ? line("grenzland.rights.state_open",
							"Alle Spieler dürfen das.", ChatFormatting.GREEN)
							: line("grenzland.rights.state_closed",
							"Nur du und deine Vertrauten.", ChatFormatting.RED),
					line("grenzland.rights.click_toggle",
							"Klick: umschalten", ChatFormatting.DARK_GRAY)));
			icon.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, open);
			// Strips the icon item's default attribute tooltip so only the name and lore remain.
			icon.remove(DataComponents.ATTRIBUTE_MODIFIERS);
			slots.setItem(FLAG_START + i, icon);
			actions.put(FLAG_START + i, () -> {
				rights().setAllowed(owner, flag, !open);
				// The pitch follows the new state: higher when opening to everyone, lower when
				// closing.
				click(!open);
			});
		}

		// "The players I trust."
		List<String> trusted = profile.trusted();
		ItemStack add = button(Items.NAME_TAG,
				Component.translatableWithFallback("grenzland.rights.pick",
						"Spieler auswählen …").withStyle(ChatFormatting.AQUA),
				List.of(
						line("grenzland.rights.pick_1",
								"Vertraute Spieler dürfen in deinem Gebiet alles.",
								ChatFormatting.GRAY),
						plain(Component.translatableWithFallback("grenzland.rights.trusted_count",
										"Vertraut: %s", trusted.size())
								.withStyle(ChatFormatting.YELLOW))));
		slots.setItem(TRUST_ROW, add);
		actions.put(TRUST_ROW, () -> {
			// Switches to the picker starting at its first page; the redraw after the click
			// renders it.
			picking = true;
			page = 0;
			click(true);
		});
		GrenzlandState state = GrenzlandState.get(viewer.level().getServer());
		// Shows at most seven trusted players in slots 37..43. With 10 trusted, indexes 0..6
		// appear and "… und 3 weitere" fills slot 44.
		for (int i = 0; i < Math.min(TRUST_SHOWN, trusted.size()); i++) {
			String id = trusted.get(i);
			String name = state.playerName(id);
			// Trusted entries are strings here and must parse as UUIDs, or fromString throws and
			// the overview fails to build.
			UUID uuid = UUID.fromString(id);
			ItemStack skull = head(uuid, name);
			skull.set(DataComponents.CUSTOM_NAME,
					plain(Component.literal(name).withStyle(ChatFormatting.GREEN)));
			skull.set(DataComponents.LORE, lore(
					line("grenzland.rights.trusted_all",
							"Darf hier alles.", ChatFormatting.GRAY),
					line("grenzland.rights.click_remove",
							"Klick: nicht mehr vertrauen", ChatFormatting.DARK_GRAY)));
			slots.setItem(TRUST_ROW + 1 + i, skull);
			actions.put(TRUST_ROW + 1 + i, () -> {
				rights().setTrusted(owner, uuid, false);
				click(false);
			});
		}
		if (trusted.size() > TRUST_SHOWN) {
			slots.setItem(TRUST_ROW + 8, button(Items.PAPER,
					Component.translatableWithFallback("grenzland.rights.more",
									"… und %s weitere", trusted.size() - TRUST_SHOWN)
							.withStyle(ChatFormatting.YELLOW),
					List.of()));
			// Reuses the very Runnable registered for the picker button, so this must run after
			// that put; the "more" slot simply opens the picker.
			actions.put(TRUST_ROW + 8, actions.get(TRUST_ROW));
		}
		slots.setItem(TRUST_ROW + 9, button(Items.DYE.lime(),
				Component.translatableWithFallback("grenzland.rights.all_open",
						"Alles erlauben").withStyle(ChatFormatting.GREEN),
				List.of(line("grenzland.rights.all_open_1",
						"Alle Spieler dürfen in deinem Gebiet alles.", ChatFormatting.GRAY))));
		actions.put(TRUST_ROW + 9, () -> {
			rights().setAll(owner, true);
			click(true);
		});
		slots.setItem(TRUST_ROW + 10, button(Items.DYE.red(),
				Component.translatableWithFallback("grenzland.rights.all_closed",
						"Alles sperren").withStyle(ChatFormatting.RED),
				List.of(line("grenzland.rights.all_closed_1",
						"Nur du und deine Vertrauten dürfen etwas tun.", ChatFormatting.GRAY))));
		actions.put(TRUST_ROW + 10, () -> {
			rights().setAll(owner, false);
			click(false);
		});
		// Slot 53, the bottom-right corner.
		closeButton(5 * 9 + 8);
	}

	private void fillPicker() {
		AreaRights.Profile profile = rights().profile(owner);
		List<Map.Entry<UUID, String>> players =
				new ArrayList<>(AreaRights.knownPlayers(viewer.level().getServer(), owner));
		// Already trusted first.
		players.sort((a, b) -> Boolean.compare(profile.trusts(b.getKey()), profile.trusts(a.getKey())));
		// This is a ceiling division with a floor of one page. For 100 players, (100 + 44) / 45 =
		// 3 pages; for 0 players, it still yields 1 page so the back button has a page to show.
		int pages = Math.max(1, (players.size() + PER_PAGE - 1) / PER_PAGE);
		// Pulls a page that no longer exists (for example, after the player list shrank) back onto
		// the last valid one.
		page = Math.clamp(page, 0, pages - 1);
		for (int i = 0; i < PER_PAGE; i++) {
			// For page 2 of 100 players, indexes 90..99 fill slots 0..9, and slots 10..44 are
			// emptied by the branch below.
			int index = page * PER_PAGE + i;
			if (index >= players.size()) {
				slots.setItem(i, ItemStack.EMPTY);
				continue;
			}
			UUID id = players.get(index).getKey();
			String name = players.get(index).getValue();
			boolean trusted = profile.trusts(id);
			ItemStack skull = head(id, name);
			skull.set(DataComponents.CUSTOM_NAME, plain(Component.literal(
							(trusted ? "✔ " : "") + name)
					.withStyle(trusted ? ChatFormatting.GREEN : ChatFormatting.WHITE)));
			skull.set(DataComponents.LORE, lore(trusted
					? line("grenzland.rights.click_remove",
					"Klick: nicht mehr vertrauen", ChatFormatting.DARK_GRAY)
					: line("grenzland.rights.click_trust",
					"Klick: vertrauen – darf in deinem Gebiet alles",
					ChatFormatting.DARK_GRAY)));
			skull.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, trusted);
			slots.setItem(i, skull);
			// The action captures the trust state shown at render time and flips it; the head then
			// moves between groups on the next redraw because of the sort.
			actions.put(i, () -> {
				rights().setTrusted(owner, id, !trusted);
				click(!trusted);
			});
		}
		if (players.isEmpty()) {
			// Slot 22 sits in the middle of the third row, inside the emptied picker area.
			slots.setItem(2 * 9 + 4, button(Items.BARRIER, Component.translatableWithFallback(
							"grenzland.rights.nobody", "Noch keine anderen Spieler bekannt")
					.withStyle(ChatFormatting.GRAY),
					List.of()));
		}
		// Navigation in the bottom row.
		if (page > 0) {
			slots.setItem(5 * 9, button(Items.ARROW,
					Component.translatableWithFallback("grenzland.rights.prev", "← Zurückblättern")
							.withStyle(ChatFormatting.YELLOW),
					List.of()));
			actions.put(5 * 9, () -> {
				page--;
				click(true);
			});
		}
		slots.setItem(5 * 9 + 4, button(Items.OAK_DOOR,
				Component.translatableWithFallback("grenzland.rights.back",
						"Zurück zur Übersicht").withStyle(ChatFormatting.YELLOW),
				List.of(plain(Component.translatableWithFallback("grenzland.rights.page",
								"Seite %s von %s", page + 1, pages)
						.withStyle(ChatFormatting.GRAY)))));
		actions.put(5 * 9 + 4, () -> {
			// The page is left as it is; the next picker visit resets it to 0 via the overview
			// button.
			picking = false;
			click(true);
		});
		if (page < pages - 1) {
			slots.setItem(5 * 9 + 8, button(Items.ARROW,
					Component.translatableWithFallback("grenzland.rights.next", "Weiterblättern →")
							.withStyle(ChatFormatting.YELLOW),
					List.of()));
			actions.put(5 * 9 + 8, () -> {
				page++;
				click(true);
			});
		}
	}

	private void closeButton(int slot) {
		slots.setItem(slot, button(Items.BARRIER,
				Component.translatableWithFallback("grenzland.rights.close", "Schließen")
						.withStyle(ChatFormatting.RED),
				List.of()));
		// Closing changes viewer.containerMenu, which clicked checks to skip the redraw.
		actions.put(slot, viewer::closeContainer);
	}

	private void click(boolean positive) {
		// A null player argument plays the sound for everyone nearby, the viewer included.
		viewer.level().playSound(null, viewer.getX(), viewer.getY(), viewer.getZ(),
				SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f,
				positive ? 1.3f : 0.8f);
	}

	@Override
	public void clicked(int slotId, int button, ContainerInput input, Player player) {
		// A click is handled only if it comes from the viewer and its slot is inside the 54-slot
		// chest area. Outside clicks (-999) and player-inventory slots fall through with no
		// action.
		Runnable action = player == viewer && slotId >= 0 && slotId < slots.getContainerSize()
				? actions.get(slotId) : null;
		if (action != null) {
			action.run();
			// Skips the redraw if the action closed the menu.
			if (viewer.containerMenu == this) refresh();
		}
		// Runs on every click, handled or not, resending the full menu so the client's predicted
		// item movement is overwritten by the server's slots.
		sendAllDataToRemote();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-clicks move nothing in either direction.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean stillValid(Player player) {
		// The menu stays open only for the player it was built for.
		return player == viewer;
	}

	static ItemStack head(UUID id, String name) {
		ItemStack skull = new ItemStack(Items.PLAYER_HEAD);
		// Stores only the UUID as an unresolved profile, leaving the skin to be resolved later.
		skull.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(id));
		// Callers usually overwrite this name with a styled one.
		skull.set(DataComponents.CUSTOM_NAME, Component.literal(name));
		return skull;
	}

	static ItemStack button(Item item, MutableComponent name, List<Component> lines) {
		ItemStack stack = new ItemStack(item);
		stack.set(DataComponents.CUSTOM_NAME, plain(name));
		stack.set(DataComponents.LORE, new ItemLore(lines));
		return stack;
	}

	static ItemLore lore(Component... lines) {
		return new ItemLore(List.of(lines));
	}

	static Component line(String key, String german, ChatFormatting color) {
		return plain(Component.translatableWithFallback(key, german).withStyle(color));
	}

	static Component plain(MutableComponent component) {
		// Custom names and lore render italic by default, and this turns that off while keeping
		// the other styling.
		return component.withStyle(style -> style.withItalic(false));
	}
}
