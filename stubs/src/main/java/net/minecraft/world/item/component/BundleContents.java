// Stand-in for Minecraft's BundleContents: the item templates held in a bundle.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStackTemplate;

public record BundleContents(List<ItemStackTemplate> items) {
    public BundleContents {
        items = List.copyOf(items);
    }
}
