// Stand-in for Minecraft's BoneMealItem: the bone meal; only its kind matters to the mod.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }
}
