// Stand-in for the Goblin Traders mod (present only with --mod goblintraders): its two goblin trader types (merchant mobs that leave when their despawnDelay runs out) and the spawn egg.
package com.mrcrayfish.goblintraders;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

public final class GoblinTraders {
    private GoblinTraders() {
    }

    public static void register() {
        for (String name : new String[] {"goblin_trader", "vein_goblin_trader"}) {
            Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("goblintraders", name),
                    new EntityType<WanderingTrader>(WanderingTrader::new, 0.5F, 1.0F));
        }
        ResourceKey<Item> egg = ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("goblintraders", "goblin_trader_spawn_egg"));
        Registry.register(BuiltInRegistries.ITEM, egg, new SpawnEggItem(new Item.Properties().setId(egg)));
    }
}
