// Stand-in for Minecraft's ItemContainerContents: the stored slots of a shulker box or similar item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    private final List<ItemStack> items = new ArrayList<>();

    private ItemContainerContents() {
    }

    /**
     * Keeps trailing empty stacks, which Minecraft trims off; copyInto still fills those slots as
     * empty.
     */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        ItemContainerContents contents = new ItemContainerContents();
        stacks.forEach(s -> contents.items.add(s.copy()));
        return contents;
    }

    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) {
            target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }
}
