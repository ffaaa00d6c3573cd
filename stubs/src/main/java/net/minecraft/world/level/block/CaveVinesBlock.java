// Stand-in for Minecraft's CaveVinesBlock: cave vines (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CaveVinesBlock extends Block implements CaveVines {
    public CaveVinesBlock() {
        super(MapColor.PLANT, false);
    }
}
