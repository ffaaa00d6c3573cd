// Stand-in for Minecraft's DiodeBlock: a repeater or comparator (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DiodeBlock extends Block {
    public DiodeBlock() {
        super(MapColor.NONE, true);
    }
}
