// Stand-in for Minecraft's Stat: one statistic, a stat type applied to one value.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public static <T> String buildName(StatType<T> type, T value) {
        return toKey(type.id()) + ":" + toKey(type.keyOf(value));
    }

    private static String toKey(Identifier id) {
        return id.toString().replace(':', '.');
    }
}
