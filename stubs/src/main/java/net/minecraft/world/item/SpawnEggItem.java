// Stand-in for Minecraft's SpawnEggItem: the spawn egg; only its kind matters to the mod.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
