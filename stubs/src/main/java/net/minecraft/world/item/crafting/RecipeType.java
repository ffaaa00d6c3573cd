// Stand-in for Minecraft's RecipeType: only the element type of its registry here (no recipes are read).
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
}
