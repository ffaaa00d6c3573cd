// Stand-in for Minecraft's LecternBlockEntity: the lectern's block entity (only its kind is asked).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LecternBlockEntity extends BlockEntity {
    public LecternBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
