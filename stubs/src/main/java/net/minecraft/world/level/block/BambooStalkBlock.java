// Stand-in for Minecraft's BambooStalkBlock: a bamboo stalk (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock() {
        super(MapColor.PLANT, true);
    }
}
