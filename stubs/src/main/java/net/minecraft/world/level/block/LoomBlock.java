// Stand-in for Minecraft's LoomBlock: a loom (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LoomBlock extends Block {
    public LoomBlock() {
        super(MapColor.WOOD, true);
    }
}
