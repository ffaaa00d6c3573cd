// Stand-in for Minecraft's ContainerInput: the kind of click a player makes in a menu.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE
}
