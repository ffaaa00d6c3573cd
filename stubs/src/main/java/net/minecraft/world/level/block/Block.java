// Stand-in for Minecraft's Block: a block kind with map colour, collision, fluid and an optional block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block implements ItemLike {
    public static final int UPDATE_ALL = 3;

    private final MapColor mapColor;
    private final boolean collision;
    private final Fluid fluid;
    /**
     * Has no properties here, unlike Minecraft, where a block's default state holds each of its
     * properties at a default value.
     */
    private final BlockState defaultState = new BlockState(this, java.util.Map.of());
    private Item item;

    public Block(MapColor mapColor, boolean collision) {
        this(mapColor, collision, Fluids.EMPTY);
    }

    public Block(MapColor mapColor, boolean collision, Fluid fluid) {
        this.mapColor = mapColor;
        this.collision = collision;
        this.fluid = fluid;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }

    public boolean hasCollision() {
        return collision;
    }

    /**
     * Ignores the state, unlike Minecraft's liquid blocks, whose fluid state follows the block's
     * level.
     */
    public FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }

    // The block entity a newly placed block of this kind gets (none by default).
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    // The BlockItem registered for this block, or air.
    @Override
    public Item asItem() {
        if (item == null) {
            for (Item candidate : BuiltInRegistries.ITEM) {
                if (candidate instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                    item = candidate;
                    return item;
                }
            }
            return Items.AIR;
        }
        return item;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
