// Stand-in for Minecraft's HoneycombItem: the honeycomb (waxes copper); only its kind matters to the mod.
package net.minecraft.world.item;

public class HoneycombItem extends Item {
    public HoneycombItem(Properties properties) {
        super(properties);
    }
}
