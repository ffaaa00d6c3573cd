// Stand-in for Minecraft's FlintAndSteelItem: the flint and steel; only its kind matters to the mod.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
