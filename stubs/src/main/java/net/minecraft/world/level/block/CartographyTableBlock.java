// Stand-in for Minecraft's CartographyTableBlock: a cartography table (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock() {
        super(MapColor.WOOD, true);
    }
}
