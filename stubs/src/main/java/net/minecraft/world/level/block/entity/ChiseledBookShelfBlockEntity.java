// Stand-in for Minecraft's ChiseledBookShelfBlockEntity: a chiseled bookshelf's 6-slot container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChiseledBookShelfBlockEntity extends BaseContainerBlockEntity {
    public ChiseledBookShelfBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 6);
    }
}
