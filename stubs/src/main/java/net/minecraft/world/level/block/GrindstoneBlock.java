// Stand-in for Minecraft's GrindstoneBlock: a grindstone (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock() {
        super(MapColor.METAL, true);
    }
}
