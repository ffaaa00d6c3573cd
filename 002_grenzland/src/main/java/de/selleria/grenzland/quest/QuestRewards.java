package de.selleria.grenzland.quest;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.item.ModItems;
import de.selleria.grenzland.item.RewardBagItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Quest log: every completed advancement grenzland:quests/...
 * counts as a quest. On completion, the player gets a stone expander (plus
 * a bag of stones for tier 1).
 */
public final class QuestRewards {
	/**
	 * This is the manager instance the quest list was built from. A different instance triggers a
	 * rebuild.
	 */
	private static ServerAdvancementManager cachedManager;

	private QuestRewards() {
	}

	/** Is this advancement one of the quests (grenzland/quests/...)? The
	 *  root node is not a quest. */
	public static boolean isQuest(AdvancementHolder holder) {
		String path = holder.id().getPath();
		return holder.id().getNamespace().equals("grenzland")
			&& path.startsWith("quests/")
			&& !path.equals("quests/root");
	}

	private static List<AdvancementHolder> cachedQuests = List.of();

	private static List<AdvancementHolder> quests(MinecraftServer server) {
		// Re-read the list whenever the advancement manager instance changes.
		ServerAdvancementManager manager = server.getAdvancements();
		if (manager != cachedManager) {
			List<AdvancementHolder> list = new ArrayList<>();
			for (AdvancementHolder holder : manager.getAllAdvancements())
				if (isQuest(holder))
					list.add(holder);
			cachedQuests = List.copyOf(list);
			cachedManager = manager;
		}
		return cachedQuests;
	}

	public static int completedQuests(MinecraftServer server, ServerPlayer player) {
		int done = 0;
		for (AdvancementHolder holder : quests(server))
			if (player.getAdvancements().getOrStartProgress(holder).isDone())
				done++;
		return done;
	}

	public static int totalQuests(MinecraftServer server) {
		return quests(server).size();
	}

	/** True for players who are actually registered in the player list
	 *  right now - not for other player instances with the same UUID. */
	public static boolean isRealPlayer(ServerPlayer player) {
		// This compares identity, not equals. A lookup that returns another instance with the same
		// UUID fails the check.
		return player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
	}

	/** Grants a quest advancement by path name. */
	public static void grant(ServerPlayer player, String quest) {
		if (!isRealPlayer(player))
			return;
		AdvancementHolder holder = player.level().getServer().getAdvancements()
			.get(Grenzland.id("quests/" + quest));
		// Unknown quest names are ignored silently. Only the criterion named "done" is awarded.
		if (holder != null)
			player.getAdvancements().award(holder, "done");
	}

	/** Size class for the n-th completed quest (1/2/3) with the configured
	 *  intervals. Largest interval wins when they overlap. */
	public static int tierForQuest(int questNumber) {
		GrenzlandConfig cfg = GrenzlandConfig.get();
		return tierFor(questNumber, cfg.mediumStoneEvery, cfg.largeStoneEvery);
	}

	/** Size class for the n-th step of any counting system (quests,
	 *  chests, ...): tier 3 on multiples of {@code largeEvery}, tier 2 on
	 *  multiples of {@code mediumEvery}, otherwise tier 1. Largest interval
	 *  wins when they overlap; an interval of 0 or less disables its tier. */
	public static int tierFor(int number, int mediumEvery, int largeEvery) {
		// Tier 3 is checked first so it wins on overlap. With intervals 5 and 10, quest 10 is tier
		// 3 and quest 15 is tier 2.
		if (largeEvery > 0 && number % largeEvery == 0)
			return 3;
		return mediumEvery > 0 && number % mediumEvery == 0 ? 2 : 1;
	}

	/** In how many quests the given tier is reached next (1 = the next one).
	 *  Returns -1 if it is not reached within the next 1000 quests. */
	public static int untilTier(int done, int tier) {
		// The scan covers at most 1000 quests. With tier 2 every 5 quests and done=12, this
		// returns 3. If both intervals are 0 or less, it returns -1.
		for (int n = done + 1; n <= done + 1000; n++)
			if (tierForQuest(n) >= tier)
				return n - done;
		return -1;
	}

	public static void tick(MinecraftServer server) {
		GrenzlandState state = GrenzlandState.get(server);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			int done = completedQuests(server, player);
			int given = state.getRewardsGiven(player.getUUID());
			// This also skips when done drops below given. Nothing is taken back, and nothing is
			// paid again until the count passes the stored value.
			if (done <= given)
				continue;
			// Multiple quests can complete at once - each one earns its own reward.
			for (int n = given + 1; n <= done; n++)
				giveReward(player, n);
			// The count is stored after the rewards are given, so the next tick does not pay the
			// same quests again.
			state.setRewardsGiven(player.getUUID(), done);
		}
	}

	private static void giveReward(ServerPlayer player, int questNumber) {
		int tier = tierForQuest(questNumber);
		int area = ModItems.area(tier);
		player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.expander(tier)));
		if (tier == 1) {
			// Small rewards come with an additional bag of stones.
			player.getInventory().placeItemBackInInventory(RewardBagItem.create());
			player.sendSystemMessage(Component.translatable("grenzland.msg.reward_small",
				questNumber, untilTier(questNumber, 2))
				.withStyle(ChatFormatting.YELLOW));
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.2F);
		} else {
			player.sendSystemMessage(Component.translatable("grenzland.msg.reward_expander",
				questNumber, area, area)
				.withStyle(tier == 3 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA, ChatFormatting.BOLD));
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8F, 1.0F);
		}
	}
}
