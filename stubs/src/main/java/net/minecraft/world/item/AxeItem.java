// Stand-in for Minecraft's AxeItem: the axe; only its kind matters to the mod.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
