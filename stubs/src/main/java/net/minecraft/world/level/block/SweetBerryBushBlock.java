// Stand-in for Minecraft's SweetBerryBushBlock: a sweet berry bush (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class SweetBerryBushBlock extends Block {
    public SweetBerryBushBlock() {
        super(MapColor.PLANT, false);
    }
}
