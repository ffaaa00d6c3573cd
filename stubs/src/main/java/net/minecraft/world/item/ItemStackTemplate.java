// Stand-in for Minecraft's ItemStackTemplate: an immutable description of a stack, turned into one by create().
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;

public record ItemStackTemplate(Item item, int count, DataComponentMap components) {
    public ItemStack create() {
        return new ItemStack(item, count, components.copy());
    }
}
