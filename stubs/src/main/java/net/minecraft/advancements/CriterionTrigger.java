// Stand-in for Minecraft's CriterionTrigger: a registered trigger type that decodes its conditions.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T> {
    Codec<T> codec();
}
