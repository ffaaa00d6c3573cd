// Stand-in for Minecraft's Fluid: a fluid kind (empty, water, lava) with its default state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
