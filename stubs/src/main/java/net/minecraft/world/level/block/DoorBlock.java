// Stand-in for Minecraft's DoorBlock: a door (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DoorBlock extends Block {
    public DoorBlock() {
        super(MapColor.WOOD, true);
    }
}
