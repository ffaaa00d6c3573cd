// Stand-in for Minecraft's BoatItem: the boat; only its kind matters to the mod.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
