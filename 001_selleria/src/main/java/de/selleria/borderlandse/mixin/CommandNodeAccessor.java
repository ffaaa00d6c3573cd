/*
 * Mixin accessor: casting a Brigadier CommandNode to this interface lets code replace the node's
 * requirement predicate after construction.
 */
package de.selleria.borderlandse.mixin;

import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Macht das finale requirement-Feld von Brigadier-Knoten beschreibbar.
 */
@Mixin(value = CommandNode.class, remap = false)
public interface CommandNodeAccessor {
    @Mutable
    @Accessor("requirement")
    void bse$setRequirement(Predicate<?> requirement);
}
