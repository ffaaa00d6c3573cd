// Stand-in for Minecraft's ItemCost: the item, count and required components a trade asks for.
package net.minecraft.world.item.trading;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Item item, int count, DataComponentMap components) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem(), count, new DataComponentMap());
    }
}
