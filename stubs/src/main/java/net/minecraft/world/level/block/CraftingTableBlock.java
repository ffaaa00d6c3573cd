// Stand-in for Minecraft's CraftingTableBlock: a crafting table (only its kind is asked).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock() {
        super(MapColor.WOOD, true);
    }
}
