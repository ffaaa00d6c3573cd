// Stand-in for Minecraft's CandleCakeBlock: a cake with a candle (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock() {
        super(MapColor.NONE, true);
    }
}
