// Stand-in for Minecraft's NetherPortalBlock: the nether portal block (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class NetherPortalBlock extends Block implements Portal {
    public NetherPortalBlock() {
        super(MapColor.NONE, false);
    }
}
