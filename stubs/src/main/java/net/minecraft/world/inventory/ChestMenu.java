// Stand-in for Minecraft's ChestMenu: rows of nine container slots above the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        for (int i = 0; i < rows * 9; i++) {
            addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, 103 + (rows - 4) * 18 + i / 9 * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(playerInventory, i, 8 + i * 18, 161 + (rows - 4) * 18));
        }
    }

    public static ChestMenu threeRows(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, playerInventory, container, 3);
    }

    public Container getContainer() {
        return container;
    }

    /** Moves a chest stack into the player's inventory, or an inventory stack into free chest slots. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack before = stack.copy();
        if (index < containerRows * 9) {
            // Goes through Inventory.add, not the menu's inventory slots from the last back, as
            // Minecraft does.
            player.getInventory().add(stack);
        } else {
            for (int i = 0; i < containerRows * 9 && !stack.isEmpty(); i++) {
                if (container.getItem(i).isEmpty()) {
                    // Only empty chest slots take the whole stack; Minecraft first tops up
                    // matching stacks.
                    container.setItem(i, stack.split(stack.getCount()));
                }
            }
        }
        slot.setChanged();
        return stack.getCount() == before.getCount() ? ItemStack.EMPTY : before;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
