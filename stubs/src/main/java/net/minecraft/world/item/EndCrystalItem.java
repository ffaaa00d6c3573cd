// Stand-in for Minecraft's EndCrystalItem: the end crystal; only its kind matters to the mod.
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) {
        super(properties);
    }
}
