// Stand-in for Minecraft's ClientLevel: the client's view of a server level (blocks and dimension read through).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel {
    private final Level level;

    public ClientLevel(Level level) {
        this.level = level;
    }

    public ResourceKey<Level> dimension() {
        return level.dimension();
    }

    public boolean isLoaded(BlockPos pos) {
        return level.isLoaded(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
