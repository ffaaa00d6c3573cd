// Stand-in for Minecraft's ButtonBlock: a button (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class ButtonBlock extends Block {
    public ButtonBlock() {
        super(MapColor.NONE, false);
    }
}
