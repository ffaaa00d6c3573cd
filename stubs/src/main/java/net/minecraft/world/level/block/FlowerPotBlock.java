// Stand-in for Minecraft's FlowerPotBlock: a flower pot (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock() {
        super(MapColor.NONE, true);
    }
}
