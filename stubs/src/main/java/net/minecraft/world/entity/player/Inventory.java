// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 hotbar), armour 36-39, off hand 40, a selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void setSelectedItem(ItemStack stack) {
        items[selected] = stack;
    }

    /**
     * Puts as much of the stack as fits into matching stacks, then empty main slots; the stack
     * keeps what is left. Prints a "give" line for what went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        int before = stack.getCount();
        String name = stack.getHoverName().getString();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack here = items[i];
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int moved = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    here.grow(moved);
                    stack.shrink(moved);
                } else if (pass == 1 && here.isEmpty()) {
                    items[i] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
                }
            }
        }
        int added = before - stack.getCount();
        if (added > 0) {
            System.out.println("[" + player.getName().getString() + "] give: " + added + "x " + name);
        }
        return added > 0;
    }

    /** Adds the stack to the inventory and drops whatever does not fit at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            System.out.println("[" + player.getName().getString() + "] give: " + stack.getCount() + "x "
                    + stack.getHoverName().getString() + " (dropped, inventory full)");
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
            stack.setCount(0);
        }
    }

    /** The filled slots as "slot=COUNTx name", shown by the console's "NAME inv". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty()) {
                sb.append(sb.isEmpty() ? "" : ", ").append(i).append('=').append(items[i].getCount()).append("x ")
                        .append(items[i].getHoverName().getString());
            }
        }
        return sb.toString();
    }
}
