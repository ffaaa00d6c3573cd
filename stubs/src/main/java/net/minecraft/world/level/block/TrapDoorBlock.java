// Stand-in for Minecraft's TrapDoorBlock: a trapdoor (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock() {
        super(MapColor.WOOD, true);
    }
}
