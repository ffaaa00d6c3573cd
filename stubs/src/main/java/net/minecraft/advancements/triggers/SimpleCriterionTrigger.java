// Stand-in for Minecraft's SimpleCriterionTrigger: on trigger, awards every unfinished criterion of the player that uses this trigger and whose conditions pass.
package net.minecraft.advancements.triggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    @SuppressWarnings("unchecked")
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        List<Runnable> awards = new ArrayList<>();
        // Scans every server advancement, starting progress for each; vanilla checks only the
        // player's listeners for this trigger.
        for (AdvancementHolder holder : player.level().getServer().getAdvancements().getAllAdvancements()) {
            AdvancementProgress progress = advancements.getOrStartProgress(holder);
            Map<String, Criterion<?>> criteria = holder.value().criteria();
            for (String name : progress.getRemainingCriteria()) {
                Criterion<?> criterion = criteria.get(name);
                if (criterion == null || criterion.trigger() != this) {
                    continue;
                }
                T instance = (T) criterion.triggerInstance();
                // Vanilla checks this through a loot context built for the player.
                if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) {
                    awards.add(() -> advancements.award(holder, name));
                }
            }
        }
        awards.forEach(Runnable::run);
    }

    public interface SimpleInstance {
        Optional<ContextAwarePredicate> player();
    }
}
