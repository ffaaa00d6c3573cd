// Stand-in for Minecraft's LiquidBlockContainer: marks blocks that can take in a fluid (waterloggable).
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
