/*
 * Hands every loot table that vanilla reports as rolled for a player (opened loot containers) to
 * ChestRewards.
 */
package de.selleria.grenzland.mixin;

import de.selleria.grenzland.quest.ChestRewards;

import net.minecraft.advancements.triggers.LootTableTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LootTableTrigger.class)
public abstract class LootTableTriggerMixin {
    @Inject(method = "trigger", at = @At("HEAD"))
    private void grenzland$chestReward(ServerPlayer player, ResourceKey<LootTable> lootTable, CallbackInfo ci) {
        ChestRewards.onLootGenerated(player, lootTable);
    }
}
