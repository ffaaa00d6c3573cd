// Stand-in for Minecraft's CriteriaTriggers: the vanilla trigger types, registered as minecraft:<name> on class init.
package net.minecraft.advancements;

import net.minecraft.advancements.triggers.ImpossibleTrigger;
import net.minecraft.advancements.triggers.LootTableTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class CriteriaTriggers {
    public static final ImpossibleTrigger IMPOSSIBLE = Registry.register(BuiltInRegistries.TRIGGER_TYPES,
            Identifier.withDefaultNamespace("impossible"), new ImpossibleTrigger());
    /**
     * Left unregistered here; vanilla registers it as player_generates_container_loot.
     */
    public static final LootTableTrigger GENERATE_LOOT = new LootTableTrigger();

    private CriteriaTriggers() {
    }

    public static void bootstrap() {
    }
}
