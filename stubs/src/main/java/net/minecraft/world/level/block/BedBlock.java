// Stand-in for Minecraft's BedBlock: a bed (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class BedBlock extends Block {
    public BedBlock() {
        super(MapColor.COLOR_RED, true);
    }
}
