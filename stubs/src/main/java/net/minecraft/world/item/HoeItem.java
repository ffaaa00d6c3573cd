// Stand-in for Minecraft's HoeItem: the hoe; only its kind matters to the mod.
package net.minecraft.world.item;

public class HoeItem extends Item {
    public HoeItem(Properties properties) {
        super(properties);
    }
}
