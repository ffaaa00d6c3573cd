// Stand-in for Minecraft's ContextAwarePredicate: conditions on an entity; here "type" (entity type id) and "name".
package net.minecraft.advancements.predicates;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

public record ContextAwarePredicate(Map<String, String> conditions) {
    public boolean matches(Entity entity) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            String actual = switch (condition.getKey()) {
                case "type" -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
                case "name" -> entity.getName().getString();
                // Other keys always fail; vanilla instead tests loot conditions in a loot context.
                default -> null;
            };
            if (!condition.getValue().equals(actual)) {
                return false;
            }
        }
        return true;
    }
}
