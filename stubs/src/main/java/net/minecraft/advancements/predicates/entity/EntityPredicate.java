// Stand-in for Minecraft's EntityPredicate: holds the codec for an advancement's "player" conditions.
package net.minecraft.advancements.predicates.entity;

import com.mojang.serialization.Codec;
import net.minecraft.advancements.predicates.ContextAwarePredicate;

public final class EntityPredicate {
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(ContextAwarePredicate::new, ContextAwarePredicate::conditions);

    private EntityPredicate() {
    }
}
