// Stand-in for Minecraft's RecipeSerializer: only the element type of its registry here (no recipes are read).
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
