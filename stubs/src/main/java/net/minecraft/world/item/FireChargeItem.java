// Stand-in for Minecraft's FireChargeItem: the fire charge; only its kind matters to the mod.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
