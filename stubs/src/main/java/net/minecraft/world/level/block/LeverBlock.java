// Stand-in for Minecraft's LeverBlock: a lever (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeverBlock extends Block {
    public LeverBlock() {
        super(MapColor.NONE, false);
    }
}
