// Stand-in for Minecraft's Portal: marks blocks that move entities to another dimension.
package net.minecraft.world.level.block;

public interface Portal {
}
