// Stand-in for Minecraft's BellBlock: a bell (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BellBlock extends Block {
    public BellBlock() {
        super(MapColor.METAL, true);
    }
}
