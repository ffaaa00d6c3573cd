// Stand-in for Minecraft's CampfireBlock: a campfire (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CampfireBlock extends Block {
    public CampfireBlock() {
        super(MapColor.WOOD, true);
    }
}
