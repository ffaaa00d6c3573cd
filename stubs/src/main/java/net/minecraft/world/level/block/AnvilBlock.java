// Stand-in for Minecraft's AnvilBlock: an anvil (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class AnvilBlock extends Block {
    public AnvilBlock() {
        super(MapColor.METAL, true);
    }
}
