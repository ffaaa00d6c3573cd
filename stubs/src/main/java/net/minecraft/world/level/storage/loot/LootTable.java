// Stand-in for Minecraft's LootTable: only named through ResourceKey<LootTable> (chest loot keys).
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
