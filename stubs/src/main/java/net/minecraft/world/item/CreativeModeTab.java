// Stand-in for Minecraft's CreativeModeTab: only named through its registry key here.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
