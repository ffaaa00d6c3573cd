// Stand-in for Minecraft's SignBlock: a sign (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class SignBlock extends Block {
    public SignBlock() {
        super(MapColor.WOOD, false);
    }
}
