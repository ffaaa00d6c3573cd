// Stand-in for Minecraft's FenceGateBlock: a fence gate (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class FenceGateBlock extends Block {
    public FenceGateBlock() {
        super(MapColor.WOOD, true);
    }
}
