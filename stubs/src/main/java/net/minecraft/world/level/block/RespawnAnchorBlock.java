// Stand-in for Minecraft's RespawnAnchorBlock: a respawn anchor (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock() {
        super(MapColor.STONE, true);
    }
}
