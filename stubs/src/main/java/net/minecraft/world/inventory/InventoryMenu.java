// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen (hotbar 0-8, main 9-35, armour, off hand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            addSlot(new Slot(inventory, i, 0, 0));
        }
    }

    /** Shift-click moves between hotbar and main inventory, into the first empty slot. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot from = slots.get(index);
        int start = index < 9 ? 9 : 0;
        int end = index < 9 ? 36 : 9;
        for (int i = start; i < end && from.hasItem(); i++) {
            if (!slots.get(i).hasItem()) {
                ItemStack moved = from.getItem();
                slots.get(i).set(moved);
                from.set(ItemStack.EMPTY);
                return moved.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
