// Stand-in for Minecraft's MinecartItem: the minecart; only its kind matters to the mod.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
