// Stand-in for Minecraft's DisplaySlot: where an objective is shown (tab list, sidebar, below name).
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
