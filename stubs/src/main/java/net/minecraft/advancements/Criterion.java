// Stand-in for Minecraft's Criterion: a trigger with the conditions one advancement criterion listens for.
package net.minecraft.advancements;

public record Criterion<T>(CriterionTrigger<T> trigger, T triggerInstance) {
}
