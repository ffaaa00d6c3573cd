// Stand-in for Minecraft's Biome: a biome entry, known by its key through its holder.
package net.minecraft.world.level.biome;

public final class Biome {
}
