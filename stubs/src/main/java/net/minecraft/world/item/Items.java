// Stand-in for Minecraft's Items: the vanilla items the mod names, each registered as minecraft:<name>.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Each item is registered as a side effect of class loading, with only the stack size, food and
 * attribute components set here. Unlike Minecraft, no item gets durability, a consumable component
 * or a crafting remainder. Every item also stays common rarity, where Minecraft raises some items,
 * such as the nether star and the totem of undying.
 */
public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item ARROW = item("arrow", new Item.Properties());
    /**
     * Stacks to 1 here, while a filled map in Minecraft stacks to 64.
     */
    public static final Item FILLED_MAP = item("filled_map", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item WRITTEN_BOOK = item("written_book", new Item.Properties().stacksTo(16));
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item COMPASS = item("compass", new Item.Properties());
    public static final Item CLOCK = item("clock", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item LEAD = item("lead", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item ENDER_EYE = item("ender_eye", new Item.Properties());
    public static final Item ELYTRA = item("elytra", new Item.Properties().stacksTo(1));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties());
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item.Properties());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties());
    public static final Item SPYGLASS = item("spyglass", new Item.Properties().stacksTo(1));
    public static final Item AMETHYST_SHARD = item("amethyst_shard", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item MAP = item("map", new Item.Properties());
    public static final Item SHIELD = item("shield", new Item.Properties().stacksTo(1));
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item LEATHER = item("leather", new Item.Properties());
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item SADDLE = item("saddle", new Item.Properties().stacksTo(1));
    public static final Item PUMPKIN_SEEDS = item("pumpkin_seeds", new Item.Properties());
    /**
     * Like the shield, elytra, shears and other tools listed here, this has no max damage
     * component, so it never wears out, while Minecraft gives each of them durability.
     */
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().stacksTo(1)
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(6)));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item.Properties().stacksTo(1)
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(4)));
    public static final Item MACE = item("mace", new Item.Properties().stacksTo(1)
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(6)));
    public static final Item BREAD = food("bread", 5, 6.0F);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 6.0F);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 12.8F);
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 6, 7.2F);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 9.6F);
    public static final Item COOKED_RABBIT = food("cooked_rabbit", 5, 6.0F);
    public static final Item COOKED_COD = food("cooked_cod", 5, 6.0F);
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 9.6F);
    public static final Item APPLE = food("apple", 4, 2.4F);
    public static final Item MELON_SLICE = food("melon_slice", 2, 1.2F);
    public static final Item COOKIE = food("cookie", 2, 0.4F);
    public static final Item PUMPKIN_PIE = food("pumpkin_pie", 8, 4.8F);
    public static final Item DRIED_KELP = food("dried_kelp", 1, 0.6F);
    public static final Item BEETROOT = food("beetroot", 1, 1.2F);
    /**
     * Minecraft's golden apple also grants regeneration and absorption when eaten; this one is
     * plain food.
     */
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 9.6F);
    public static final Item BARRIER = block("barrier", Blocks.BARRIER, new Item.Properties());
    public static final Item OAK_DOOR = block("oak_door", Blocks.OAK_DOOR, new Item.Properties());
    public static final Item EMERALD_BLOCK = block("emerald_block", Blocks.EMERALD_BLOCK, new Item.Properties());
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK, new Item.Properties());
    public static final Item OAK_SAPLING = block("oak_sapling", Blocks.OAK_SAPLING, new Item.Properties());
    public static final Item TNT = block("tnt", Blocks.TNT, new Item.Properties());
    public static final Item TERRACOTTA = block("terracotta", Blocks.TERRACOTTA, new Item.Properties());
    public static final Item SPRUCE_SAPLING = block("spruce_sapling", Blocks.SPRUCE_SAPLING, new Item.Properties());
    public static final Item REDSTONE = block("redstone", Blocks.REDSTONE_WIRE, new Item.Properties());
    public static final Item PLAYER_HEAD = block("player_head", Blocks.PLAYER_HEAD, new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG, new Item.Properties());
    public static final Item OAK_HANGING_SIGN = block("oak_hanging_sign", Blocks.OAK_HANGING_SIGN, new Item.Properties().stacksTo(16));
    public static final Item HOPPER = block("hopper", Blocks.HOPPER, new Item.Properties());
    public static final Item END_STONE = block("end_stone", Blocks.END_STONE, new Item.Properties());
    public static final Item DIRT = block("dirt", Blocks.DIRT, new Item.Properties());
    public static final Item DEAD_BUSH = block("dead_bush", Blocks.DEAD_BUSH, new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE, new Item.Properties());
    public static final Item CHEST = block("chest", Blocks.CHEST, new Item.Properties());
    public static final Item BRICKS = block("bricks", Blocks.BRICKS, new Item.Properties());
    public static final Item BELL = block("bell", Blocks.BELL, new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", Blocks.WITHER_SKELETON_SKULL, new Item.Properties());
    public static final Item TUFF = block("tuff", Blocks.TUFF, new Item.Properties());
    public static final Item TORCH = block("torch", Blocks.TORCH, new Item.Properties());
    public static final Item STONE_BRICKS = block("stone_bricks", Blocks.STONE_BRICKS, new Item.Properties());
    public static final Item STONE = block("stone", Blocks.STONE, new Item.Properties());
    public static final Item SPRUCE_PLANKS = block("spruce_planks", Blocks.SPRUCE_PLANKS, new Item.Properties());
    public static final Item SPRUCE_LOG = block("spruce_log", Blocks.SPRUCE_LOG, new Item.Properties());
    public static final Item SOUL_TORCH = block("soul_torch", Blocks.SOUL_TORCH, new Item.Properties());
    public static final Item SNOW_BLOCK = block("snow_block", Blocks.SNOW_BLOCK, new Item.Properties());
    public static final Item SMOOTH_STONE = block("smooth_stone", Blocks.SMOOTH_STONE, new Item.Properties());
    public static final Item SMITHING_TABLE = block("smithing_table", Blocks.SMITHING_TABLE, new Item.Properties());
    public static final Item SANDSTONE = block("sandstone", Blocks.SANDSTONE, new Item.Properties());
    public static final Item SAND = block("sand", Blocks.SAND, new Item.Properties());
    public static final Item ROSE_BUSH = block("rose_bush", Blocks.ROSE_BUSH, new Item.Properties());
    public static final Item ROOTED_DIRT = block("rooted_dirt", Blocks.ROOTED_DIRT, new Item.Properties());
    public static final Item RED_SANDSTONE = block("red_sandstone", Blocks.RED_SANDSTONE, new Item.Properties());
    public static final Item RED_SAND = block("red_sand", Blocks.RED_SAND, new Item.Properties());
    public static final Item REDSTONE_BLOCK = block("redstone_block", Blocks.REDSTONE_BLOCK, new Item.Properties());
    public static final Item POPPY = block("poppy", Blocks.POPPY, new Item.Properties());
    public static final Item PALE_OAK_SAPLING = block("pale_oak_sapling", Blocks.PALE_OAK_SAPLING, new Item.Properties());
    public static final Item PALE_OAK_PLANKS = block("pale_oak_planks", Blocks.PALE_OAK_PLANKS, new Item.Properties());
    public static final Item PALE_OAK_LOG = block("pale_oak_log", Blocks.PALE_OAK_LOG, new Item.Properties());
    public static final Item PACKED_MUD = block("packed_mud", Blocks.PACKED_MUD, new Item.Properties());
    public static final Item PACKED_ICE = block("packed_ice", Blocks.PACKED_ICE, new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS, new Item.Properties());
    public static final Item NETHERRACK = block("netherrack", Blocks.NETHERRACK, new Item.Properties());
    public static final Item MUD_BRICKS = block("mud_bricks", Blocks.MUD_BRICKS, new Item.Properties());
    public static final Item MUD = block("mud", Blocks.MUD, new Item.Properties());
    public static final Item MOSS_BLOCK = block("moss_block", Blocks.MOSS_BLOCK, new Item.Properties());
    public static final Item MOSSY_STONE_BRICKS = block("mossy_stone_bricks", Blocks.MOSSY_STONE_BRICKS, new Item.Properties());
    public static final Item MOSSY_COBBLESTONE = block("mossy_cobblestone", Blocks.MOSSY_COBBLESTONE, new Item.Properties());
    public static final Item MANGROVE_PROPAGULE = block("mangrove_propagule", Blocks.MANGROVE_PROPAGULE, new Item.Properties());
    public static final Item MANGROVE_PLANKS = block("mangrove_planks", Blocks.MANGROVE_PLANKS, new Item.Properties());
    public static final Item MANGROVE_LOG = block("mangrove_log", Blocks.MANGROVE_LOG, new Item.Properties());
    public static final Item LEVER = block("lever", Blocks.LEVER, new Item.Properties());
    public static final Item JUNGLE_SAPLING = block("jungle_sapling", Blocks.JUNGLE_SAPLING, new Item.Properties());
    public static final Item JUNGLE_PLANKS = block("jungle_planks", Blocks.JUNGLE_PLANKS, new Item.Properties());
    public static final Item JUNGLE_LOG = block("jungle_log", Blocks.JUNGLE_LOG, new Item.Properties());
    public static final Item IRON_BARS = block("iron_bars", Blocks.IRON_BARS, new Item.Properties());
    public static final Item GRAVEL = block("gravel", Blocks.GRAVEL, new Item.Properties());
    public static final Item GRANITE = block("granite", Blocks.GRANITE, new Item.Properties());
    public static final Item DRIPSTONE_BLOCK = block("dripstone_block", Blocks.DRIPSTONE_BLOCK, new Item.Properties());
    public static final Item DIRT_PATH = block("dirt_path", Blocks.DIRT_PATH, new Item.Properties());
    public static final Item DIORITE = block("diorite", Blocks.DIORITE, new Item.Properties());
    public static final Item DEEPSLATE = block("deepslate", Blocks.DEEPSLATE, new Item.Properties());
    public static final Item DARK_OAK_SAPLING = block("dark_oak_sapling", Blocks.DARK_OAK_SAPLING, new Item.Properties());
    public static final Item DARK_OAK_PLANKS = block("dark_oak_planks", Blocks.DARK_OAK_PLANKS, new Item.Properties());
    public static final Item DARK_OAK_LOG = block("dark_oak_log", Blocks.DARK_OAK_LOG, new Item.Properties());
    public static final Item CRAFTING_TABLE = block("crafting_table", Blocks.CRAFTING_TABLE, new Item.Properties());
    public static final Item COBBLED_DEEPSLATE = block("cobbled_deepslate", Blocks.COBBLED_DEEPSLATE, new Item.Properties());
    public static final Item COARSE_DIRT = block("coarse_dirt", Blocks.COARSE_DIRT, new Item.Properties());
    public static final Item CLAY = block("clay", Blocks.CLAY, new Item.Properties());
    public static final Item CHERRY_SAPLING = block("cherry_sapling", Blocks.CHERRY_SAPLING, new Item.Properties());
    public static final Item CHERRY_PLANKS = block("cherry_planks", Blocks.CHERRY_PLANKS, new Item.Properties());
    public static final Item CHERRY_LOG = block("cherry_log", Blocks.CHERRY_LOG, new Item.Properties());
    public static final Item CALCITE = block("calcite", Blocks.CALCITE, new Item.Properties());
    public static final Item CAKE = block("cake", Blocks.CAKE, new Item.Properties().stacksTo(1));
    public static final Item BOOKSHELF = block("bookshelf", Blocks.BOOKSHELF, new Item.Properties());
    public static final Item BLACKSTONE = block("blackstone", Blocks.BLACKSTONE, new Item.Properties());
    public static final Item BIRCH_SAPLING = block("birch_sapling", Blocks.BIRCH_SAPLING, new Item.Properties());
    public static final Item BIRCH_PLANKS = block("birch_planks", Blocks.BIRCH_PLANKS, new Item.Properties());
    public static final Item BIRCH_LOG = block("birch_log", Blocks.BIRCH_LOG, new Item.Properties());
    public static final Item BASALT = block("basalt", Blocks.BASALT, new Item.Properties());
    public static final Item BAMBOO_BLOCK = block("bamboo_block", Blocks.BAMBOO_BLOCK, new Item.Properties());
    public static final Item ANDESITE = block("andesite", Blocks.ANDESITE, new Item.Properties());
    public static final Item ACACIA_SAPLING = block("acacia_sapling", Blocks.ACACIA_SAPLING, new Item.Properties());
    public static final Item ACACIA_PLANKS = block("acacia_planks", Blocks.ACACIA_PLANKS, new Item.Properties());
    public static final Item ACACIA_LOG = block("acacia_log", Blocks.ACACIA_LOG, new Item.Properties());
    public static final Item GLASS = block("glass", Blocks.GLASS, new Item.Properties());
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN, new Item.Properties());
    public static final Item SUGAR_CANE = block("sugar_cane", Blocks.SUGAR_CANE, new Item.Properties());
    /**
     * BlockItem turns its name key into block.minecraft.wheat_seeds ("block" +
     * "item.minecraft.wheat_seeds" minus its leading "item"). Minecraft keeps the item.minecraft.
     * prefix for seeds, crops, berries and redstone dust.
     */
    public static final Item WHEAT_SEEDS = block("wheat_seeds", Blocks.WHEAT, new Item.Properties());
    public static final Item CARROT = block("carrot", Blocks.CARROTS, new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(3, 3.6F, false)));
    public static final Item POTATO = block("potato", Blocks.POTATOES, new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(1, 0.6F, false)));
    public static final Item SWEET_BERRIES = block("sweet_berries", Blocks.SWEET_BERRY_BUSH, new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)));
    public static final Item GLOW_BERRIES = block("glow_berries", Blocks.CAVE_VINES, new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(2, 0.4F, false)));
    /**
     * Lacks the empty bucket as crafting remainder, which Minecraft's water and lava buckets
     * carry.
     */
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p), new Item.Properties().stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Fluids.LAVA, p), new Item.Properties().stacksTo(1));
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p), new Item.Properties().stacksTo(16));
    public static final Item SHEARS = register("shears", p -> new ShearsItem(p), new Item.Properties().stacksTo(1));
    public static final Item MINECART = register("minecart", p -> new MinecartItem(p), new Item.Properties().stacksTo(1));
    public static final Item OAK_BOAT = register("oak_boat", p -> new BoatItem(p), new Item.Properties().stacksTo(1));
    public static final Item ITEM_FRAME = register("item_frame", p -> new HangingEntityItem(p), new Item.Properties());
    public static final Item ARMOR_STAND = register("armor_stand", p -> new ArmorStandItem(p), new Item.Properties().stacksTo(16));
    public static final Item END_CRYSTAL = register("end_crystal", p -> new EndCrystalItem(p), new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", p -> new FlintAndSteelItem(p), new Item.Properties().stacksTo(1));
    public static final Item FIRE_CHARGE = register("fire_charge", p -> new FireChargeItem(p), new Item.Properties());
    public static final Item WANDERING_TRADER_SPAWN_EGG = register("wandering_trader_spawn_egg", p -> new SpawnEggItem(p), new Item.Properties());
    public static final Item IRON_AXE = register("iron_axe", p -> new AxeItem(p), new Item.Properties().stacksTo(1));
    public static final Item IRON_HOE = register("iron_hoe", p -> new HoeItem(p), new Item.Properties().stacksTo(1));
    public static final Item IRON_SHOVEL = register("iron_shovel", p -> new ShovelItem(p), new Item.Properties().stacksTo(1));
    public static final Item BONE_MEAL = register("bone_meal", p -> new BoneMealItem(p), new Item.Properties());
    public static final Item HONEYCOMB = register("honeycomb", p -> new HoneycombItem(p), new Item.Properties());
    public static final ColorSet<Item> DYE = new ColorSet<>(c -> item(c.getName() + "_dye", new Item.Properties()));
    public static final ColorSet<Item> WOOL = new ColorSet<>(c -> block(c.getName() + "_wool", Blocks.WOOL.pick(c), new Item.Properties()));
    public static final ColorSet<Item> STAINED_GLASS_PANE = new ColorSet<>(c -> block(c.getName() + "_stained_glass_pane", Blocks.STAINED_GLASS_PANE.pick(c), new Item.Properties()));
    public static final ColorSet<Item> DYED_TERRACOTTA = new ColorSet<>(c -> block(c.getName() + "_terracotta", Blocks.DYED_TERRACOTTA.pick(c), new Item.Properties()));
    public static final ColorSet<Item> CONCRETE = new ColorSet<>(c -> block(c.getName() + "_concrete", Blocks.CONCRETE.pick(c), new Item.Properties()));
    public static final ColorSet<Item> BED = new ColorSet<>(c -> block(c.getName() + "_bed", Blocks.BED.pick(c), new Item.Properties().stacksTo(1)));

    private Items() {
    }

    /** Forces the class (and so every registration above) to load. */
    public static void bootstrap() {
    }

    private static Item item(String name, Item.Properties properties) {
        return register(name, Item::new, properties);
    }

    /**
     * Adds only the food component; Minecraft's food items also need a consumable component,
     * without which use cannot start eating.
     */
    private static Item food(String name, int nutrition, float saturation) {
        return item(name, new Item.Properties().component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false)));
    }

    private static Item block(String name, Block block, Item.Properties properties) {
        return register(name, p -> new BlockItem(block, p), properties);
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
