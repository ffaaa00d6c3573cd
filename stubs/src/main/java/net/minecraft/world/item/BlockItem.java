// Stand-in for Minecraft's BlockItem: an item that places its block where it is used.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

/**
 * Unlike Minecraft, place always sets the block's default state, with no placement-state check,
 * sound or block-entity data.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return "block" + super.getDescriptionId().substring("item".length());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        BlockPlaceContext placing = context.canPlace() ? updatePlacementContext(context) : null;
        if (placing == null) {
            return InteractionResult.FAIL;
        }
        placing.getLevel().setBlock(placing.getClickedPos(), block.defaultBlockState(), 11);
        Player player = placing.getPlayer();
        if (player == null || !player.hasInfiniteMaterials()) {
            placing.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) {
        return context;
    }
}
