// Stand-in for Minecraft's AbstractCauldronBlock: a cauldron (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock() {
        super(MapColor.METAL, true);
    }
}
