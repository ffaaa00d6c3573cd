// Stand-in for Minecraft's CakeBlock: a cake (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CakeBlock extends Block {
    public CakeBlock() {
        super(MapColor.NONE, true);
    }
}
