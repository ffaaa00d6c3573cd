// Stand-in for Minecraft's Container: numbered item slots (chests, menu containers, the player inventory), iterable over its stacks.
package net.minecraft.world;

import java.util.Iterator;
import java.util.stream.IntStream;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container extends Iterable<ItemStack> {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (ItemStack stack : this) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default void setChanged() {
    }

    /**
     * This stub always returns true, while vanilla leaves stillValid to each container, which
     * often checks the player's distance.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, ItemStack.EMPTY);
        }
    }

    @Override
    default Iterator<ItemStack> iterator() {
        return IntStream.range(0, getContainerSize()).mapToObj(this::getItem).iterator();
    }
}
