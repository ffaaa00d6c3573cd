// Stand-in for Minecraft's ClipContext: a ray from one point to another and what it stops at.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    // Whether the ray stops in a block with this state (whole-block shapes).
    boolean stopsAt(BlockState state) {
        boolean solid = block == Block.COLLIDER || block == Block.FALLDAMAGE_RESETTING
                ? state.blocksMotion() : !state.isAir() && state.getFluidState().isEmpty();
        FluidState f = state.getFluidState();
        return solid || switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY, ANY -> !f.isEmpty();
            case WATER -> f.getType() == Fluids.WATER;
        };
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
