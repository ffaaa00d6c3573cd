// Stand-in for Minecraft's CactusBlock: a cactus (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CactusBlock extends Block {
    public CactusBlock() {
        super(MapColor.PLANT, true);
    }
}
