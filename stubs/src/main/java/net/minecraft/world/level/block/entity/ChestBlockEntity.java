// Stand-in for Minecraft's ChestBlockEntity: a 27-slot container that may still hold an unrolled loot table key.
package net.minecraft.world.level.block.entity;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    private ResourceKey<LootTable> lootTable;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 27);
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    // Uses up the loot table key the first time a player opens the chest and reports the roll (there are no tables to roll here).
    public void unpackLootTable(Player player) {
        if (lootTable != null && player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.GENERATE_LOOT.trigger(serverPlayer, lootTable);
        }
        lootTable = null;
    }
}
