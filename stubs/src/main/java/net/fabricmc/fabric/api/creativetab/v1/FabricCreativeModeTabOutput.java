// Stand-in for Fabric API's FabricCreativeModeTabOutput: the stacks added to a creative tab, in order.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class FabricCreativeModeTabOutput {
    private final List<ItemStack> stacks = new ArrayList<>();

    public void accept(ItemLike item) {
        stacks.add(new ItemStack(item));
    }

    public void accept(ItemStack stack) {
        stacks.add(stack);
    }
}
