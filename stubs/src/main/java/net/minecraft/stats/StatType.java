// Stand-in for Minecraft's StatType: a kind of statistic over a set of values (blocks, items, ...), one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public class StatType<T> {
    private final Identifier id;
    private final Function<T, Identifier> keyOf;
    private final Function<Identifier, T> byKey;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Identifier id, Function<T, Identifier> keyOf, Function<Identifier, T> byKey) {
        this.id = id;
        this.keyOf = keyOf;
        this.byKey = byKey;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public Identifier id() {
        return id;
    }

    Identifier keyOf(T value) {
        return keyOf.apply(value);
    }

    public T byKey(Identifier key) {
        return byKey.apply(key);
    }
}
