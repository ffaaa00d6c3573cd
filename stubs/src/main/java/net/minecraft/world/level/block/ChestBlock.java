// Stand-in for Minecraft's ChestBlock: a waterloggable chest, placed with a ChestBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Unlike Minecraft's, this chest's state lacks facing and waterlogged properties.
 */
public class ChestBlock extends Block implements LiquidBlockContainer {
    public ChestBlock() {
        super(MapColor.WOOD, true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
