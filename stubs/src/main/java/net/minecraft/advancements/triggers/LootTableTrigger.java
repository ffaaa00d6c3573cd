// Stand-in for Minecraft's LootTableTrigger: told when a container's loot table is rolled for a player (no advancement here listens to it).
package net.minecraft.advancements.triggers;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

public class LootTableTrigger {
    public void trigger(ServerPlayer player, ResourceKey<LootTable> lootTable) {
    }
}
