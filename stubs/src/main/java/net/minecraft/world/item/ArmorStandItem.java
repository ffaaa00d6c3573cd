// Stand-in for Minecraft's ArmorStandItem: the armour stand; only its kind matters to the mod.
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    public ArmorStandItem(Properties properties) {
        super(properties);
    }
}
