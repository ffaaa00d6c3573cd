package de.selleria.grenzland.quest;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.item.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Chest reward: for loot tables rolled for a player, the player gets a
 * stone expander - tier 2 on every 5th chest, tier 3 on every 10th.
 */
public final class ChestRewards {
	/** Player -> tick of the last counted loot table. Several loot tables
	 *  rolled in the same tick count as just one chest. */
	private static final Map<UUID, Integer> LAST_TICK = new HashMap<>();

	private ChestRewards() {
	}

	/** Size class for the n-th chest: tier 3 every 10th chest, tier 2
	 *  every 5th, otherwise tier 1. */
	public static int sizeForChest(int number) {
		return QuestRewards.tierFor(number, 5, 10);
	}

	/** Called when a loot table is generated for a player. */
	public static void onLootGenerated(ServerPlayer player, ResourceKey<LootTable> table) {
		// Only the instance registered in the player list counts. Other ServerPlayer objects with
		// the same UUID get no reward.
		if (!GrenzlandConfig.get().chestRewards || !QuestRewards.isRealPlayer(player))
			return;
		// Archaeology loot does not count as a chest.
		if (table.identifier().getPath().startsWith("archaeology/"))
			return;
		// Within one tick this is still only ONE opened chest.
		int now = player.level().getServer().getTickCount();
		// put stores the current tick and returns the previous one in a single step. Any further
		// loot table in the same tick is then skipped.
		Integer last = LAST_TICK.put(player.getUUID(), now);
		if (last != null && last == now)
			return;
		GrenzlandState state = GrenzlandState.get(player.level().getServer());
		// The persisted counter is incremented first, and its new value picks the tier. For
		// example, chest 5 gives tier 2 and chest 10 gives tier 3.
		int number = state.addChestOpened(player.getUUID());
		int size = sizeForChest(number);
		player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.expander(size)));
		player.sendSystemMessage(Component.translatable("grenzland.msg.chest_reward",
				number, ModItems.area(size), ModItems.area(size))
			.withStyle(size == 3 ? ChatFormatting.LIGHT_PURPLE
			: size == 2 ? ChatFormatting.AQUA : ChatFormatting.GREEN));
		// With a null player argument, the sound is played to everyone nearby, including this
		// player.
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
			size > 1 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
				: SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 1.2F);
		if (player.level().dimension() == Level.NETHER)
			QuestRewards.grant(player, "secret_nether_chest");
		// Opening a chest can advance an "open n loot chests" quest.
		Grenzland.STAT_TRIGGER.trigger(player);
	}

	/**
	 * This drops all per-player tick records. Entries are never removed anywhere else.
	 */
	public static void clear() {
		LAST_TICK.clear();
	}
}
