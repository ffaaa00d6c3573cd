// Stand-in for Minecraft's ComposterBlock: a composter (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class ComposterBlock extends Block {
    public ComposterBlock() {
        super(MapColor.WOOD, true);
    }
}
