/*
 * Registers the five mod items as static fields, so registration runs when the class is first
 * loaded, and adds them to the Tools and Utilities creative tab. expander and area map a numeric
 * tier to a stone and its size.
 */
package de.selleria.grenzland.item;

import de.selleria.grenzland.Grenzland;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Registrierung der Mod-Items.
 */
public final class ModItems {

    /** Die Stufe, fuer die {@link #expander} den Linienstein liefert. */
    public static final int LINE_TIER = 4;

    public static final Item GRENZSTEIN_1X1 = register("grenzstein_1x1",
            properties -> new ExpanderItem(1, properties),
            new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));

    /**
     * Registered with size 3 despite the 2x2 name.
     */
    public static final Item GRENZSTEIN_2X2 = register("grenzstein_2x2",
            properties -> new ExpanderItem(3, properties),
            new Item.Properties().stacksTo(64).rarity(Rarity.RARE));

    /**
     * Registered with size 5 despite the 3x3 name.
     */
    public static final Item GRENZSTEIN_3X3 = register("grenzstein_3x3",
            properties -> new ExpanderItem(5, properties),
            new Item.Properties().stacksTo(64).rarity(Rarity.EPIC));

    /**
     * Built through the line factory, so its size is 1 and its length comes from the config.
     */
    public static final Item GRENZSTEIN_LINIE = register("grenzstein_linie",
            ExpanderItem::line,
            new Item.Properties().stacksTo(64).rarity(Rarity.RARE));

    /**
     * Stacks to 1, and each bag keeps its own seed in custom data.
     */
    public static final Item BELOHNUNGSBEUTEL = register("belohnungsbeutel",
            RewardBagItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    private ModItems() {
    }

    /**
     * The key is set on the properties before the factory builds the item, because the item
     * constructor needs it; the same key then registers the built item in the item registry.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Grenzland.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /**
     * Der Grenzstein der Stufe {@code tier}: 2 und 3 sind die grossen Steine, 4 die
     * Linie, alles andere der 1x1-Stein.
     */
    public static Item expander(int tier) {
        // 0, negative and unknown tiers give the 1x1 stone.
        return switch (tier) {
            // Examples: tier 2 gives the size 3 stone, tier 4 the line stone, tier 7 the 1x1
            // stone.
            case 2 -> GRENZSTEIN_2X2;
            case 3 -> GRENZSTEIN_3X3;
            case LINE_TIER -> GRENZSTEIN_LINIE;
            default -> GRENZSTEIN_1X1;
        };
    }

    /** Die Groesse des Grenzsteins der Stufe {@code tier}. */
    public static int area(int tier) {
        // The cast holds because every branch of expander returns an ExpanderItem; area(2) = 3,
        // area(3) = 5, and area(4) = 1 since the line stone has size 1.
        return ((ExpanderItem) expander(tier)).size();
    }

    /** Aufs Werkzeuge-Tab, damit man sie im Creative unter Werkzeuge und
     * Hilfsmittel findet. */
    public static void register() {
        // The order of the accept calls is the order in which the items appear in the tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register((FabricCreativeModeTabOutput output) -> {
                    output.accept(GRENZSTEIN_1X1);
                    output.accept(GRENZSTEIN_2X2);
                    output.accept(GRENZSTEIN_3X3);
                    output.accept(GRENZSTEIN_LINIE);
                    output.accept(BELOHNUNGSBEUTEL);
                });
    }
}
