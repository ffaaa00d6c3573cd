// Stand-in for Minecraft's DimensionType: ceiling, lowest y and height of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int minY, int height) {
}
