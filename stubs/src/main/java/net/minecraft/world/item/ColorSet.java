// Stand-in for Minecraft's per-colour item/block sets (Items.WOOL, Items.DYE...): one entry per DyeColor.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) {
            byColor.put(color, factory.apply(color));
        }
    }

    public T pick(DyeColor color) {
        return byColor.get(color);
    }

    public List<T> asList() {
        return List.copyOf(byColor.values());
    }

    public T orange() {
        return pick(DyeColor.ORANGE);
    }

    public T yellow() {
        return pick(DyeColor.YELLOW);
    }

    public T lime() {
        return pick(DyeColor.LIME);
    }

    public T gray() {
        return pick(DyeColor.GRAY);
    }

    public T purple() {
        return pick(DyeColor.PURPLE);
    }

    public T red() {
        return pick(DyeColor.RED);
    }

    public T black() {
        return pick(DyeColor.BLACK);
    }
}
