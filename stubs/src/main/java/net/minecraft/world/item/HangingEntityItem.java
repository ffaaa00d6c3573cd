// Stand-in for Minecraft's HangingEntityItem: the item placing a hanging entity (item frame, painting); only its kind matters to the mod.
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    public HangingEntityItem(Properties properties) {
        super(properties);
    }
}
