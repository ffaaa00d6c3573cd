/*
 * Registers server-side Fabric callbacks that block using blocks, placing, changing blocks with
 * tools, and using or attacking entities wherever AreaRights denies the matching flag. Each
 * handler sorts its target into a Flag with useFlag or entityFlag, then asks AreaRights.deny at a
 * position and answers FAIL to cancel the action or PASS to let other handlers and vanilla go on.
 * denyBreak is a separate entry point for breaking blocks, where HARVEST can stand in for a
 * missing BREAK right on ripe or upper plant blocks.
 */
package de.selleria.grenzland.border;

import de.selleria.grenzland.border.AreaRights.Flag;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Enforces area rights for using interactive blocks, acting on entities,
 * placing items that are not blocks and changing blocks with tools
 * (axe stripping, hoeing, shoveling, bone meal, waxing, shearing).
 */
final class RightsGuard {
    /**
     * Holds only static members and is never instantiated.
     */
    private RightsGuard() {}

    /**
     * Installs the block-use, entity-use and attack handlers; each call adds another set of
     * listeners, so it must run only once.
     */
    static void register() {
        // Blocks and the items aimed at them.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Client levels and non-server players pass unchecked, because AreaRights works on
            // ServerLevel and ServerPlayer.
            if (!(level instanceof ServerLevel world) || !(player instanceof ServerPlayer p)) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            BlockState state = world.getBlockState(pos);
            ItemStack stack = player.getItemInHand(hand);
            Item item = stack.getItem();
            // Sneaking with something in hand skips using the block; with
            // empty hands the clicked block is still used.
            boolean usesBlock = !player.isSecondaryUseActive()
                    || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
            if (usesBlock) {
                // The block-use check comes before any item check, so a denied chest still fails
                // even when the player holds a placeable block.
                Flag flag = useFlag(state, world.getBlockEntity(pos));
                if (flag != null && AreaRights.deny(world, p, pos, flag)) {
                    return InteractionResult.FAIL;
                }
            }
            // Buckets are not checked here.
            if (item instanceof BucketItem) return InteractionResult.PASS;
            if (item instanceof BlockItem blockItem) {
                // The placement context can come back null when the block cannot go there;
                // otherwise getClickedPos is where it would land, e.g. clicking the top of stone
                // at (0,64,0) checks (0,65,0), while clicking a replaceable block checks that
                // block's own position.
                BlockPlaceContext context = blockItem.updatePlacementContext(
                        new BlockPlaceContext(player, hand, stack, hit));
                return context != null && AreaRights.deny(world, p, context.getClickedPos(), Flag.PLACE)
                        ? InteractionResult.FAIL : InteractionResult.PASS;
            }
            // Items that place something next to the clicked face.
            if (BorderEnforcer.placesSomething(item) && AreaRights.deny(world, p, pos.relative(hit.getDirection()), Flag.PLACE)) {
                return InteractionResult.FAIL;
            }
            // These tools alter the clicked block itself, so the check uses BREAK at the clicked
            // position.
            if (changesBlock(item) && AreaRights.deny(world, p, pos, Flag.BREAK)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });

        // Entities: the owner of a pet is always trusted.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Using an entity classifies it with attack set to false, so only mobs, decor and
            // vehicles are protected.
            Flag flag = entityFlag(entity, false);
            return flag != null && denies(level, player, entity, flag)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        // Attacking classifies with attack set to true, which widens protection to any living
        // entity that is not a player or an enemy.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            Flag flag = entityFlag(entity, true);
            return flag != null && denies(level, player, entity, flag)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
    }

    /**
     * The pet owner check comes first, so an owner is never denied; off the server the method
     * answers false and the action passes.
     */
    private static boolean denies(Level level, Player player, Entity entity, Flag flag) {
        if (entity instanceof TamableAnimal pet && pet.isOwnedBy(player)) return false;
        return level instanceof ServerLevel world && player instanceof ServerPlayer p
                && AreaRights.deny(world, p, entity.blockPosition(), flag);
    }

    /**
     * Breaking a block without {@link Flag#BREAK} is still allowed for
     * harvestable blocks when the player has {@link Flag#HARVEST}.
     */
    static boolean denyBreak(ServerLevel world, ServerPlayer player, BlockPos pos, BlockState state) {
        // With BREAK granted, harvest status is never looked at.
        if (AreaRights.allowed(world, player, pos, Flag.BREAK)) return false;
        // For a harvestable block the HARVEST right alone decides.
        if (harvestable(world, pos, state)) return AreaRights.deny(world, player, pos, Flag.HARVEST);
        // Unharvestable blocks fall back to the BREAK denial.
        return AreaRights.deny(world, player, pos, Flag.BREAK);
    }

    /** Ripe crops, warts and cocoa, melons, pumpkins and upper stalks may be picked. */
    private static boolean harvestable(ServerLevel world, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        // Crops count only at their maximum age; a growing crop needs BREAK.
        if (block instanceof CropBlock crop) return crop.isMaxAge(state);
        // Nether wart grows through ages 0 to 3, so only the last stage qualifies.
        if (block instanceof NetherWartBlock) return state.getValue(NetherWartBlock.AGE) >= 3;
        // Cocoa grows through ages 0 to 2, so only fully grown pods qualify.
        if (block instanceof CocoaBlock) return state.getValue(CocoaBlock.AGE) >= 2;
        if (state.is(Blocks.MELON) || state.is(Blocks.PUMPKIN)) return true;
        // Sugar cane, cactus and bamboo count as harvest above the bottom piece.
        return (block instanceof SugarCaneBlock || block instanceof CactusBlock || block instanceof BambooStalkBlock)
                && world.getBlockState(pos.below()).is(block);
    }

    /** The narrowest flag protecting using this block, null when it is unprotected. */
    private static Flag useFlag(BlockState state, BlockEntity blockEntity) {
        Block block = state.getBlock();
        // Checked first, so ender chests skip the Container test below.
        if (block instanceof EnderChestBlock) return null; // private: each player's own chest
        // This namespace test also comes before the Container test, so these blocks stay
        // unprotected even if they hold items.
        if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("grabstein")) return null; // blocks from the grabstein mod
        // The first matching test wins, so the more specific flags are tested before the broad
        // container and catch-all checks.
        if (block instanceof BedBlock || block instanceof RespawnAnchorBlock) return Flag.BEDS;
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock) return Flag.DOORS;
        if (block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof DiodeBlock
                || block instanceof DaylightDetectorBlock || block instanceof NoteBlock || block instanceof BellBlock) {
            return Flag.REDSTONE;
        }
        // Picking berries or glow berries by hand falls under HARVEST, the same flag that lets
        // ripe crops be broken.
        if (block instanceof SweetBerryBushBlock || block instanceof CaveVines) return Flag.HARVEST;
        // Block entities that hold items: chests, barrels, furnaces and the like.
        if (blockEntity instanceof Container) return Flag.CONTAINERS;
        // Workstations without an item-holding block entity reach this check and need
        // WORKSTATIONS.
        if (block instanceof CraftingTableBlock || block instanceof AnvilBlock || block instanceof EnchantingTableBlock
                || block instanceof GrindstoneBlock || block instanceof StonecutterBlock || block instanceof LoomBlock
                || block instanceof CartographyTableBlock || block instanceof LecternBlock) {
            return Flag.WORKSTATIONS;
        }
        // The final blockEntity != null test is a catch-all: any other block with a block entity
        // needs OTHER_BLOCKS.
        if (block instanceof CakeBlock || block instanceof CandleCakeBlock || block instanceof ComposterBlock
                || block instanceof FlowerPotBlock || block instanceof SignBlock || block instanceof CampfireBlock
                || block instanceof BeehiveBlock || block instanceof AbstractCauldronBlock
                || blockEntity != null) {
            return Flag.OTHER_BLOCKS;
        }
        // Plain blocks such as stone or dirt need no flag to be clicked.
        return null;
    }

    /**
     * Tools whose use on a block turns it into another state: stripping logs, tilling, making
     * paths, growing with bone meal, waxing and shearing.
     */
    private static boolean changesBlock(Item item) {
        return item instanceof AxeItem || item instanceof HoeItem || item instanceof ShovelItem
                || item instanceof BoneMealItem || item instanceof HoneycombItem || item instanceof ShearsItem;
    }

    /** The flag protecting an entity, null when it is unprotected (players, monsters). */
    private static Flag entityFlag(Entity entity, boolean attack) {
        // Players are never protected here, whatever the area rights say.
        if (entity instanceof Player) return null;
        // Item frames, paintings and armor stands are tested before the enemy check, so they stay
        // protected.
        if (entity instanceof HangingEntity || entity instanceof ArmorStand) return Flag.DECOR;
        // Boats and minecarts need VEHICLES for both using and attacking.
        if (entity instanceof VehicleEntity) return Flag.VEHICLES;
        // Monsters are left unprotected so they can be fought anywhere.
        if (entity instanceof Enemy) return null;
        // When attacking, any remaining living entity, such as a cow or villager, needs
        // HURT_ANIMALS, while non-living entities pass.
        if (attack) return entity instanceof LivingEntity ? Flag.HURT_ANIMALS : null;
        // When using, only Mob instances need ANIMALS; other entities pass unchecked.
        return entity instanceof Mob ? Flag.ANIMALS : null;
    }
}
