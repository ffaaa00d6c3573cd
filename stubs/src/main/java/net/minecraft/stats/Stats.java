// Stand-in for Minecraft's Stats: the vanilla stat types and custom stats used here.
package net.minecraft.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Only a few of vanilla's stat types are registered here, so type returns null for any other id;
 * vanilla keeps every stat type in its STAT_TYPE registry.
 */
public final class Stats {
    private static final Map<Identifier, StatType<?>> TYPES = new LinkedHashMap<>();
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");
    public static final StatType<Block> BLOCK_MINED = register("mined", BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = register("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = register("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = register("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<EntityType<?>> ENTITY_KILLED = register("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<Identifier> CUSTOM = add(new StatType<>(Identifier.withDefaultNamespace("custom"),
            id -> id, id -> id));

    private Stats() {
    }

    public static StatType<?> type(Identifier id) {
        return TYPES.get(id);
    }

    private static <T> StatType<T> register(String name, Registry<T> registry) {
        return add(new StatType<>(Identifier.withDefaultNamespace(name), registry::getKey, registry::getValue));
    }

    private static <T> StatType<T> add(StatType<T> type) {
        TYPES.put(type.id(), type);
        return type;
    }
}
