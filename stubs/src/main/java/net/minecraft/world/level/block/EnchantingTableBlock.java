// Stand-in for Minecraft's EnchantingTableBlock: an enchanting table (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock() {
        super(MapColor.COLOR_RED, true);
    }
}
