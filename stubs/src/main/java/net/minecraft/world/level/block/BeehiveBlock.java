// Stand-in for Minecraft's BeehiveBlock: a beehive (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BeehiveBlock extends Block {
    public BeehiveBlock() {
        super(MapColor.WOOD, true);
    }
}
