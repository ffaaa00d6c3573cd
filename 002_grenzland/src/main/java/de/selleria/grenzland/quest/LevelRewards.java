/*
 * Compares each online player's experience level with the last level stored in GrenzlandState and
 * hands out one 1x1 stone per level gained, with a message and a sound. A player seen for the
 * first time only gets a baseline recorded, so levels held before that earn nothing.
 */
package de.selleria.grenzland.quest;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.item.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Bonus stones for leveling up (every experience level). */
public final class LevelRewards {
	private LevelRewards() {
	}

	public static void tick(MinecraftServer server) {
		GrenzlandConfig cfg = GrenzlandConfig.get();
		if (!cfg.levelUpReward)
			return;
		GrenzlandState state = GrenzlandState.get(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			int level = player.experienceLevel;
			Integer known = state.getXpLevel(player.getUUID());
			if (known == null) {
				state.setXpLevel(player.getUUID(), level);
				continue;
			}
			if (level > known) {
				// Several levels can be gained between two checks. For example, known 4 and level
				// 7 gives a stack of 3.
				int gained = level - known;
				ItemStack stones = new ItemStack(ModItems.GRENZSTEIN_1X1, gained);
				player.getInventory().placeItemBackInInventory(stones);
				player.sendSystemMessage(Component.translatable("grenzland.msg.level_reward",
					level, gained).withStyle(ChatFormatting.GREEN));
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0F, 1.3F);
				state.setXpLevel(player.getUUID(), level);
			} else if (level < known) {
				// With levelUpOnlyNewHighest set, the stored level stays at the highest one seen,
				// so levels regained after a drop earn nothing. For example, with known 10, a drop
				// to 5 and a climb back to 8 give 0 stones; with the setting off, they give 3.
				if (!cfg.levelUpOnlyNewHighest)
					state.setXpLevel(player.getUUID(), level);
			}
		}
	}
}
