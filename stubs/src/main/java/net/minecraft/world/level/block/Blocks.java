// Stand-in for Minecraft's Blocks: the vanilla blocks used, registered as minecraft:<name> in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ColorSet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = open("air", MapColor.NONE);
    public static final Block STONE = solid("stone", MapColor.STONE);
    public static final Block BEDROCK = solid("bedrock", MapColor.STONE);
    public static final Block COBBLESTONE = solid("cobblestone", MapColor.STONE);
    /**
     * A plain block here, without the snowy property of Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS);
    public static final Block DIRT = solid("dirt", MapColor.DIRT);
    public static final Block NETHERRACK = solid("netherrack", MapColor.NETHER);
    public static final Block END_STONE = solid("end_stone", MapColor.SAND);
    public static final Block MELON = solid("melon", MapColor.COLOR_LIGHT_GREEN);
    public static final Block PUMPKIN = solid("pumpkin", MapColor.COLOR_ORANGE);
    public static final Block ANDESITE = solid("andesite", MapColor.STONE);
    public static final Block GRANITE = solid("granite", MapColor.DIRT);
    public static final Block DIORITE = solid("diorite", MapColor.WOOL);
    public static final Block TUFF = solid("tuff", MapColor.STONE);
    public static final Block DEEPSLATE = solid("deepslate", MapColor.STONE);
    public static final Block COBBLED_DEEPSLATE = solid("cobbled_deepslate", MapColor.STONE);
    public static final Block CALCITE = solid("calcite", MapColor.WOOL);
    public static final Block BASALT = solid("basalt", MapColor.STONE);
    public static final Block BLACKSTONE = solid("blackstone", MapColor.STONE);
    public static final Block OBSIDIAN = solid("obsidian", MapColor.STONE);
    public static final Block SMOOTH_STONE = solid("smooth_stone", MapColor.STONE);
    public static final Block STONE_BRICKS = solid("stone_bricks", MapColor.STONE);
    public static final Block MOSSY_STONE_BRICKS = solid("mossy_stone_bricks", MapColor.STONE);
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone", MapColor.STONE);
    public static final Block BRICKS = solid("bricks", MapColor.COLOR_RED);
    public static final Block GRAVEL = solid("gravel", MapColor.STONE);
    public static final Block SAND = solid("sand", MapColor.SAND);
    public static final Block SANDSTONE = solid("sandstone", MapColor.SAND);
    public static final Block RED_SAND = solid("red_sand", MapColor.COLOR_ORANGE);
    public static final Block RED_SANDSTONE = solid("red_sandstone", MapColor.COLOR_ORANGE);
    public static final Block CLAY = solid("clay", MapColor.STONE);
    public static final Block COARSE_DIRT = solid("coarse_dirt", MapColor.DIRT);
    public static final Block ROOTED_DIRT = solid("rooted_dirt", MapColor.DIRT);
    public static final Block DIRT_PATH = solid("dirt_path", MapColor.DIRT);
    public static final Block MUD = solid("mud", MapColor.DIRT);
    public static final Block PACKED_MUD = solid("packed_mud", MapColor.DIRT);
    public static final Block MUD_BRICKS = solid("mud_bricks", MapColor.DIRT);
    public static final Block MOSS_BLOCK = solid("moss_block", MapColor.PLANT);
    public static final Block DRIPSTONE_BLOCK = solid("dripstone_block", MapColor.DIRT);
    public static final Block SNOW_BLOCK = solid("snow_block", MapColor.WOOL);
    public static final Block PACKED_ICE = solid("packed_ice", MapColor.WOOL);
    public static final Block TERRACOTTA = solid("terracotta", MapColor.COLOR_ORANGE);
    public static final Block GLASS = solid("glass", MapColor.NONE);
    public static final Block BARRIER = solid("barrier", MapColor.NONE);
    public static final Block IRON_BARS = solid("iron_bars", MapColor.NONE);
    /**
     * No block entity here, unlike Minecraft, where a hopper gets one.
     */
    public static final Block HOPPER = solid("hopper", MapColor.STONE);
    public static final Block TNT = solid("tnt", MapColor.FIRE);
    public static final Block REDSTONE_BLOCK = solid("redstone_block", MapColor.FIRE);
    public static final Block EMERALD_BLOCK = solid("emerald_block", MapColor.COLOR_LIGHT_GREEN);
    public static final Block BOOKSHELF = solid("bookshelf", MapColor.WOOD);
    public static final Block SMITHING_TABLE = solid("smithing_table", MapColor.WOOD);
    public static final Block BAMBOO_BLOCK = solid("bamboo_block", MapColor.WOOD);
    /**
     * Heads and skulls get no block entity here, unlike in Minecraft.
     */
    public static final Block PLAYER_HEAD = solid("player_head", MapColor.NONE);
    public static final Block WITHER_SKELETON_SKULL = solid("wither_skeleton_skull", MapColor.NONE);
    /**
     * Logs are plain blocks here, with no axis property as in Minecraft.
     */
    public static final Block OAK_LOG = solid("oak_log", MapColor.WOOD);
    public static final Block OAK_PLANKS = solid("oak_planks", MapColor.WOOD);
    public static final Block SPRUCE_LOG = solid("spruce_log", MapColor.WOOD);
    public static final Block SPRUCE_PLANKS = solid("spruce_planks", MapColor.WOOD);
    public static final Block BIRCH_LOG = solid("birch_log", MapColor.WOOD);
    public static final Block BIRCH_PLANKS = solid("birch_planks", MapColor.WOOD);
    public static final Block JUNGLE_LOG = solid("jungle_log", MapColor.WOOD);
    public static final Block JUNGLE_PLANKS = solid("jungle_planks", MapColor.WOOD);
    public static final Block ACACIA_LOG = solid("acacia_log", MapColor.WOOD);
    public static final Block ACACIA_PLANKS = solid("acacia_planks", MapColor.WOOD);
    public static final Block DARK_OAK_LOG = solid("dark_oak_log", MapColor.WOOD);
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks", MapColor.WOOD);
    public static final Block MANGROVE_LOG = solid("mangrove_log", MapColor.WOOD);
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks", MapColor.WOOD);
    public static final Block CHERRY_LOG = solid("cherry_log", MapColor.WOOD);
    public static final Block CHERRY_PLANKS = solid("cherry_planks", MapColor.WOOD);
    public static final Block PALE_OAK_LOG = solid("pale_oak_log", MapColor.WOOD);
    public static final Block PALE_OAK_PLANKS = solid("pale_oak_planks", MapColor.WOOD);
    public static final Block DEAD_BUSH = open("dead_bush", MapColor.WOOD);
    public static final Block POPPY = open("poppy", MapColor.PLANT);
    public static final Block ROSE_BUSH = open("rose_bush", MapColor.PLANT);
    public static final Block TORCH = open("torch", MapColor.NONE);
    public static final Block SOUL_TORCH = open("soul_torch", MapColor.NONE);
    public static final Block REDSTONE_WIRE = open("redstone_wire", MapColor.NONE);
    public static final Block MANGROVE_PROPAGULE = open("mangrove_propagule", MapColor.PLANT);
    /**
     * Saplings are plain blocks here, with no growth stage as in Minecraft.
     */
    public static final Block OAK_SAPLING = open("oak_sapling", MapColor.PLANT);
    public static final Block SPRUCE_SAPLING = open("spruce_sapling", MapColor.PLANT);
    public static final Block BIRCH_SAPLING = open("birch_sapling", MapColor.PLANT);
    public static final Block JUNGLE_SAPLING = open("jungle_sapling", MapColor.PLANT);
    public static final Block ACACIA_SAPLING = open("acacia_sapling", MapColor.PLANT);
    public static final Block DARK_OAK_SAPLING = open("dark_oak_sapling", MapColor.PLANT);
    public static final Block CHERRY_SAPLING = open("cherry_sapling", MapColor.PLANT);
    public static final Block PALE_OAK_SAPLING = open("pale_oak_sapling", MapColor.PLANT);
    /**
     * Water and lava are plain blocks here, not Minecraft's liquid block class, so they have no
     * level property; their fluid shows only through getFluidState.
     */
    public static final Block WATER = register("water", new Block(MapColor.WATER, false, Fluids.WATER));
    public static final Block LAVA = register("lava", new Block(MapColor.FIRE, false, Fluids.LAVA));
    public static final Block CHEST = register("chest", new ChestBlock());
    /**
     * No block entity here, unlike Minecraft, where an ender chest gets one.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock());
    public static final Block DECORATED_POT = register("decorated_pot", withEntity(MapColor.DIRT, DecoratedPotBlockEntity::new));
    public static final Block OAK_SHELF = register("oak_shelf", withEntity(MapColor.WOOD, ShelfBlockEntity::new));
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", withEntity(MapColor.WOOD, ChiseledBookShelfBlockEntity::new));
    public static final Block LECTERN = register("lectern", new LecternBlock());
    public static final Block CAULDRON = register("cauldron", new AbstractCauldronBlock());
    public static final Block ANVIL = register("anvil", new AnvilBlock());
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock());
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock());
    public static final Block BELL = register("bell", new BellBlock());
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock());
    public static final Block CACTUS = register("cactus", new CactusBlock());
    public static final Block CAKE = register("cake", new CakeBlock());
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock());
    public static final Block CANDLE_CAKE = register("candle_cake", new CandleCakeBlock());
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new CartographyTableBlock());
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock());
    public static final Block COCOA = register("cocoa", new CocoaBlock());
    public static final Block COMPOSTER = register("composter", new ComposterBlock());
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock());
    public static final Block WHEAT = register("wheat", new CropBlock());
    public static final Block CARROTS = register("carrots", new CropBlock());
    public static final Block POTATOES = register("potatoes", new CropBlock());
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock());
    public static final Block REPEATER = register("repeater", new DiodeBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock());
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock());
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock());
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock());
    public static final Block LEVER = register("lever", new LeverBlock());
    public static final Block LOOM = register("loom", new LoomBlock());
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock());
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock());
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock());
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock());
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock());
    public static final Block OAK_HANGING_SIGN = register("oak_hanging_sign", new SignBlock());
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock());
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock());
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock());
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock());
    /**
     * Every colour shares one map colour here, while Minecraft gives each dyed wool, glass and
     * concrete its dye's colour.
     */
    public static final ColorSet<Block> WOOL = new ColorSet<>(c -> solid(c.getName() + "_wool", MapColor.WOOL));
    public static final ColorSet<Block> STAINED_GLASS = new ColorSet<>(c -> solid(c.getName() + "_stained_glass", MapColor.WOOL));
    public static final ColorSet<Block> STAINED_GLASS_PANE = new ColorSet<>(c -> solid(c.getName() + "_stained_glass_pane", MapColor.WOOL));
    /**
     * Every colour is orange on the map here; Minecraft gives each dyed terracotta its own colour.
     */
    public static final ColorSet<Block> DYED_TERRACOTTA = new ColorSet<>(c -> solid(c.getName() + "_terracotta", MapColor.COLOR_ORANGE));
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> solid(c.getName() + "_concrete", MapColor.WOOL));
    public static final ColorSet<Block> BED = new ColorSet<>(c -> register(c.getName() + "_bed", new BedBlock()));

    private Blocks() {
    }

    // Forces the class initialiser, so every block above is registered.
    public static void bootstrap() {
    }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    private static Block solid(String name, MapColor color) {
        return register(name, new Block(color, true));
    }

    private static Block open(String name, MapColor color) {
        return register(name, new Block(color, false));
    }

    /**
     * The anonymous subclass is not Minecraft's dedicated block class for the pot, shelf or
     * chiseled bookshelf, so only its block entity tells these apart.
     */
    private static Block withEntity(MapColor color, BiFunction<BlockPos, BlockState, BlockEntity> factory) {
        return new Block(color, true) {
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return factory.apply(pos, state);
            }
        };
    }
}
