package de.selleria.grenzland.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.selleria.grenzland.border.GrenzlandState;
import de.selleria.grenzland.border.StartAreas;

import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;

/**
 * Quest on a progress amount: when triggered, checks whether the counter
 * meets its requirement. Done state and reward come through the normal
 * advancement machinery.
 *
 * Sources: the player's vanilla stats, the Grenzland state or the start
 * area. Every vanilla stat source counts only the gain since it was first
 * checked (baseline in the GrenzlandState).
 */
public class StatTrigger extends SimpleCriterionTrigger<StatTrigger.TriggerInstance> {
	@Override
	public Codec<TriggerInstance> codec() {
		return TriggerInstance.CODEC;
	}

	public void trigger(ServerPlayer player) {
		// Each of the player's listening instances is tested against its own stat. Only the
		// matching ones complete their criterion.
		trigger(player, instance -> instance.matches(player));
	}

	/**
	 * stat modes:
	 *   mined/crafted/picked_up/used/killed - the player's vanilla stat,
	 *   increased since the first check (baseline in GrenzlandState)
	 *   xp_level, chests - their absolute totals
	 *   border_size - the current start-area size
	 * With mined/crafted/picked_up/used/killed, count sums all ids in the
	 * list ("#tag" = all registered entries of a tag).
	 */
	public record TriggerInstance(Optional<ContextAwarePredicate> player,
								  String stat, List<String> ids, int count)
		implements SimpleCriterionTrigger.SimpleInstance {

		public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
			EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
			Codec.STRING.optionalFieldOf("stat", "mined").forGetter(TriggerInstance::stat),
			Codec.STRING.listOf().optionalFieldOf("ids", List.of()).forGetter(TriggerInstance::ids),
			Codec.INT.optionalFieldOf("count", 1).forGetter(TriggerInstance::count))
			.apply(i, TriggerInstance::new));

		public boolean matches(ServerPlayer player) {
			GrenzlandState state = GrenzlandState.get(player.level().getServer());
			int total = switch (stat) {
				case "xp_level" -> player.experienceLevel;
				case "chests" -> state.getChestsOpened(player.getUUID());
				case "border_size" -> StartAreas.areaSize(player);
				case "crafted" -> sum(player, state, Stats.ITEM_CRAFTED, BuiltInRegistries.ITEM);
				case "picked_up" -> sum(player, state, Stats.ITEM_PICKED_UP, BuiltInRegistries.ITEM);
				case "used" -> sum(player, state, Stats.ITEM_USED, BuiltInRegistries.ITEM);
				case "killed" -> sum(player, state, Stats.ENTITY_KILLED, BuiltInRegistries.ENTITY_TYPE);
				// Any unrecognized stat name falls back to blocks mined.
				default -> sum(player, state, Stats.BLOCK_MINED, BuiltInRegistries.BLOCK);
			};
			return total >= count;
		}

		private <T> int sum(ServerPlayer player, GrenzlandState state, StatType<T> type,
							Registry<T> registry) {
			int total = 0;
			for (String raw : ids) {
				// A "#tag" entry sums every member of the tag. An unknown tag contributes nothing.
				if (raw.startsWith("#")) {
					Identifier tagId = Identifier.tryParse(raw.substring(1));
					// Unparseable ids and unregistered ids are skipped without any report.
					if (tagId == null)
						continue;
					for (Holder<T> holder : registry.getTagOrEmpty(TagKey.create(registry.key(), tagId)))
						total += progress(player, state, type, holder.value());
				} else {
					Identifier id = Identifier.tryParse(raw);
					if (id == null)
						continue;
					Optional<T> value = registry.getOptional(id);
					if (value.isPresent())
						total += progress(player, state, type, value.get());
				}
			}
			return total;
		}

		private static <T> int progress(ServerPlayer player, GrenzlandState state,
										StatType<T> type, T value) {
			int current = player.getStats().getValue(type, value);
			// Baselines are keyed by player and stat name. An id listed twice, or listed both by
			// name and through a tag, is counted twice.
			int base = state.statBaseline(player.getUUID(),
				Stat.buildName(type, value), current);
			// The result is clamped at 0, so a stat below its baseline adds nothing.
			return Math.max(0, current - base);
		}
	}
}
