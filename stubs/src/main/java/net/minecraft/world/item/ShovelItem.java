// Stand-in for Minecraft's ShovelItem: the shovel; only its kind matters to the mod.
package net.minecraft.world.item;

public class ShovelItem extends Item {
    public ShovelItem(Properties properties) {
        super(properties);
    }
}
