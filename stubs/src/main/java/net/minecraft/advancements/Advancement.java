// Stand-in for Minecraft's Advancement: optional parent, named criteria and the requirements over them.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Map<String, Criterion<?>> criteria,
                          AdvancementRequirements requirements) {
}
