// Stand-in for Minecraft's EnderChestBlock: an ender chest (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class EnderChestBlock extends Block {
    public EnderChestBlock() {
        super(MapColor.STONE, true);
    }
}
