// Stand-in for Minecraft's CaveVines: marks the glow-berry vine blocks.
package net.minecraft.world.level.block;

public interface CaveVines {
}
