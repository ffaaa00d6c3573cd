// Stand-in for Minecraft's SugarCaneBlock: sugar cane (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock() {
        super(MapColor.PLANT, false);
    }
}
