// Stand-in for Minecraft's DecoratedPotBlockEntity: a decorated pot's single-slot container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class DecoratedPotBlockEntity extends BaseContainerBlockEntity {
    public DecoratedPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 1);
    }
}
