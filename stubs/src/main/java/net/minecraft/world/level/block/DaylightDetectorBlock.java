// Stand-in for Minecraft's DaylightDetectorBlock: a daylight detector (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock() {
        super(MapColor.WOOD, true);
    }
}
