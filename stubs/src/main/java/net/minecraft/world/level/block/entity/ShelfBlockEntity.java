// Stand-in for Minecraft's ShelfBlockEntity: a shelf's 3-slot container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ShelfBlockEntity extends BaseContainerBlockEntity {
    public ShelfBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 3);
    }
}
