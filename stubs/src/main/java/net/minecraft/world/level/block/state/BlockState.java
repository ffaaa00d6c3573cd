// Stand-in for Minecraft's BlockState: a block plus its property values (unset properties read as their first value).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    // Air and fluids give way to a placed block.
    public boolean canBeReplaced() {
        return isAir() || !getFluidState().isEmpty();
    }

    public boolean blocksMotion() {
        return block.hasCollision();
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    /**
     * A full cube or nothing in this stub, and isFaceSturdy below likewise calls every face
     * sturdy; Minecraft uses each block's own shapes, so a slab or stair is not a full cube there.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return block.hasCollision();
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        // A property this state lacks gives its first possible value in this stub, where Minecraft
        // throws IllegalArgumentException.
        Comparable<?> value = values.get(property);
        return value != null ? (T) value : property.getPossibleValues().get(0);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
