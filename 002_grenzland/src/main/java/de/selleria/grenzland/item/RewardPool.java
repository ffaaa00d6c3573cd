package de.selleria.grenzland.item;

import de.selleria.grenzland.Grenzland;
import de.selleria.grenzland.GrenzlandConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Die Belohnungsgegenstaende aus der Config fuer gewichtete Wahlen.
 *
 * Nahrung wird hoechstens einmal gezogen: kommt eine, fliegt der Rest.
 */
public final class RewardPool {

    public static final int DEFAULT_WEIGHT = 5;

    /** Beim Parsen aufgeloest: Stack plus Gewicht und Nahrungsflag. */
    private record Candidate(ItemStack stack, int weight, boolean food) {
    }

    private RewardPool() {
    }

    /**
     * Bis zu {@code amount} verschiedene Belohnungen, deterministisch aus der Seed.
     */
    public static List<ItemStack> roll(long seed, int amount) {
        List<Candidate> candidates = new ArrayList<>();
        for (GrenzlandConfig.RewardEntry entry : GrenzlandConfig.get().rewardPool) {
            // A null or malformed id skips the entry.
            Identifier id = entry.item == null ? null : Identifier.tryParse(entry.item);
            if (id == null) {
                continue;
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty()) {
                /* Unbekanntes Item: Eintrag leise ueberspringen, nicht abstuerzen. */
                Grenzland.LOGGER.debug("Belohnung {} übersprungen (Item fehlt)", entry.item);
                continue;
            }
            // A missing weight becomes 5; 0 or less drops the entry, so every weight in the draw
            // is positive.
            int weight = entry.weight == null ? DEFAULT_WEIGHT : entry.weight;
            if (weight <= 0) {
                continue;
            }
            ItemStack stack = new ItemStack(item.get(),
                    Math.max(1, Math.min(entry.count, item.get().getDefaultMaxStackSize())));
            candidates.add(new Candidate(stack, weight, stack.get(DataComponents.FOOD) != null));
        }
        List<ItemStack> result = new ArrayList<>();
        for (Candidate c : pickWeighted(candidates, Candidate::weight, Candidate::food,
                amount, new Random(seed))) {
            // Copies, so the candidate stacks are never handed out themselves.
            result.add(c.stack().copy());
        }
        return result;
    }

    /**
     * Gewichtete Ziehung ohne Zuruecklegen. Das Gewicht gilt jede Runde neu ueber
     * den Rest.
     *
     * Wird eine Nahrung gezogen, fallen alle uebrigen Nahrungsmittel heraus.
     */
    static <T> List<T> pickWeighted(List<T> candidates, ToIntFunction<T> weight,
                                    Predicate<T> food, int amount, Random random) {
        List<T> remaining = new ArrayList<>(candidates);
        List<T> result = new ArrayList<>();
        while (result.size() < amount && !remaining.isEmpty()) {
            int total = 0;
            for (T c : remaining) {
                total += weight.applyAsInt(c);
            }
            // With weights 5, 3, 2 the total is 10; a roll of 6 gives 6-5=1, then 1-3<0, so the
            // second one is chosen.
            int roll = random.nextInt(total);
            // Only a fallback: since roll is below total, the loop always picks a candidate.
            T chosen = remaining.getLast();
            for (T c : remaining) {
                roll -= weight.applyAsInt(c);
                if (roll < 0) {
                    chosen = c;
                    break;
                }
            }
            result.add(chosen);
            remaining.remove(chosen);
            if (food.test(chosen)) {
                // After the first food is drawn, all other foods leave the pool, so at most one
                // food is drawn.
                remaining.removeIf(food);
            }
        }
        return result;
    }
}
