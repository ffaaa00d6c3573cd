// Stand-in for Minecraft's LecternBlock: a lectern, placed with a LecternBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Unlike Minecraft's lectern, its state has no has_book property.
 */
public class LecternBlock extends Block {
    public LecternBlock() {
        super(MapColor.WOOD, true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }
}
