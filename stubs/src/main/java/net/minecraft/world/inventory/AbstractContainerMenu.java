// Stand-in for Minecraft's AbstractContainerMenu: slots, carried stack, plain clicks, and the slot changes the viewer sees (item, model, name, lore).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    /** What the viewer's client was last shown; null until the menu is first shown. */
    private List<ItemStack> remote;
    private Player viewer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        if (slot.container instanceof Inventory inventory) {
            viewer = inventory.player;
        }
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Left click picks up, puts down, merges or swaps with the carried stack; shift-click quick-moves. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (!carried.isEmpty() && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(carried, inSlot)) {
            int moved = Math.min(carried.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
            inSlot.grow(moved);
            carried.shrink(moved);
            slot.setChanged();
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Sends the slots that changed since the viewer's client last saw them, as one "menu" line; nothing while not shown. */
    public void broadcastChanges() {
        if (viewer == null || viewer.containerMenu != this) {
            return;
        }
        if (remote == null) {
            remote = new ArrayList<>(Collections.nCopies(slots.size(), ItemStack.EMPTY));
        }
        StringBuilder changes = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(now, remote.get(i))) {
                remote.set(i, now.copy());
                changes.append(changes.isEmpty() ? "" : ", ").append(i).append('=').append(describe(now));
            }
        }
        if (!changes.isEmpty()) {
            System.out.println("[" + viewer.getName().getString() + "] menu: slots " + changes);
        }
    }

    /** Brings the client up to date with every slot (the first time the menu is shown: all of them). */
    public void sendAllDataToRemote() {
        broadcastChanges();
    }

    /** Every slot, as the open menu shows it. */
    @Override
    public String toString() {
        StringBuilder all = new StringBuilder("slots");
        for (int i = 0; i < slots.size(); i++) {
            all.append(i == 0 ? " " : ", ").append(i).append('=').append(describe(slots.get(i).getItem()));
        }
        return all.toString();
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "empty";
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        return stack.getCount() + "x " + stack.getHoverName().getString() + " (" + stack.getItem()
                + (stack.has(DataComponents.ITEM_MODEL) ? ", model " + stack.get(DataComponents.ITEM_MODEL) : "") + ")"
                + (lore == null || lore.lines().isEmpty() ? "" : " [" + String.join(" | ",
                lore.lines().stream().map(Component::getString).toList()) + "]");
    }
}
