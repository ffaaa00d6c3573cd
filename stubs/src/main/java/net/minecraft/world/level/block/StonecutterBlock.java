// Stand-in for Minecraft's StonecutterBlock: a stonecutter (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class StonecutterBlock extends Block {
    public StonecutterBlock() {
        super(MapColor.STONE, true);
    }
}
