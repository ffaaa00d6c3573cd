/*
 * Places a filled loot chest near a group as a timed event and removes it once it is emptied or
 * its lifetime runs out. start finds an air spot, places and fills the chest, records its position
 * in the static CHESTS set and registers an instance. The instance's tick shows particles and
 * watches the chest. isTreasure lets other code ask whether a position holds an active event
 * chest, and every path that ends an instance removes that key from the set.
 */
package de.selleria.borderlandse.events;

import de.selleria.grenzland.GrenzlandConfig;
import de.selleria.grenzland.item.RewardBagItem;
import de.selleria.grenzland.item.RewardPool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Loot chest near the group that vanishes again once it is emptied or its time is up.
 */
public final class TreasureEvent implements Events.Running {
    /** Active event chests: dimension + long position. */
    private static final Set<String> CHESTS = new HashSet<>();

    /**
     * The dimension id is combined with the packed position, so the same coordinates in two
     * dimensions give different keys.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.identifier() + "@" + pos.asLong();
    }

    public static boolean isTreasure(ServerLevel level, BlockPos pos) {
        // The emptiness check avoids building a key string when no chest is active.
        return !CHESTS.isEmpty() && CHESTS.contains(key(level.dimension(), pos));
    }

    private final ServerLevel level;
    private final BlockPos pos;
    private final int lifetime;
    private int age;

    private TreasureEvent(ServerLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
        // The configured minutes, at least 1, converted to ticks: 5 minutes gives 6000.
        this.lifetime = Math.max(1, GrenzlandConfig.get().eventTreasureMinutes) * 60 * 20;
    }

    static boolean start(Events.Group g) {
        ServerLevel level = g.level();
        RandomSource random = RandomSource.create();
        // Two searches: first with 4, 14 and true, then with 1, 4 and false. The event starts only
        // if a spot is found and that block is still air.
        BlockPos pos = EventUtil.spotNear(level, g.center(), 4, 14, random, true);
        if (pos == null) {
            pos = EventUtil.spotNear(level, g.center(), 1, 4, random, false);
        }
        if (pos == null || !level.getBlockState(pos).isAir()) {
            return false;
        }
        level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // If the placed block yields no chest block entity, start reports failure and neither a
        // key nor an instance is added.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return false;
        }
        fill(chest, random, g.players().size());
        CHESTS.add(key(level.dimension(), pos));
        Events.add(new TreasureEvent(level, pos));
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1f, 0.8f);

        Events.announce(g, "Schatzkiste!", "Bei " + pos.getX() + " " + pos.getY() + " " + pos.getZ(),
                Component.literal("Bei " + g.names() + " ist eine Schatzkiste aufgetaucht ("
                        + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "). Sie verschwindet in "
                        + GrenzlandConfig.get().eventTreasureMinutes + " Minuten – wer ist zuerst da?")
                        .withStyle(ChatFormatting.GOLD));
        return true;
    }

    private static void fill(ChestBlockEntity chest, RandomSource random, int players) {
        int slot = 0;
        // Contents are a stack of stone(1, 2 + players), in one chest out of three also stone(2,
        // 1), then a reward bag and 5 pool rolls plus one per player up to 4 more: 2 players give
        // 7 rolled stacks.
        chest.setItem(slot++, Events.stone(1, 2 + players));
        if (random.nextInt(3) == 0) {
            chest.setItem(slot++, Events.stone(2, 1));
        }
        chest.setItem(slot++, RewardBagItem.create());
        List<ItemStack> extra = RewardPool.roll(random.nextLong() | 1, 5 + Math.min(4, players));
        for (ItemStack stack : extra) {
            // Rolled stacks that no longer fit in the remaining slots are discarded.
            if (slot >= chest.getContainerSize()) {
                break;
            }
            chest.setItem(slot++, stack);
        }
        // shuffle all slots so the stones don't always sit in the first slots
        for (int i = chest.getContainerSize() - 1; i > 0; i--) {
            // Fisher–Yates over the whole container, empty slots included, so the filled stacks
            // end up in random positions across the chest.
            int j = random.nextInt(i + 1);
            ItemStack tmp = chest.getItem(i);
            chest.setItem(i, chest.getItem(j));
            chest.setItem(j, tmp);
        }
        chest.setChanged();
    }

    @Override
    public boolean tick(MinecraftServer server, int tick) {
        age++;
        // If the chest block entity is gone, e.g. the block was broken or replaced, the key is
        // removed and the event ends without the vanish effects.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            CHESTS.remove(key(level.dimension(), pos));
            return true; // the chest is gone
        }
        if (age % 20 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
                    6, 0.3, 0.6, 0.3, 0.02);
            level.sendParticles(ParticleTypes.WAX_ON, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                    4, 0.4, 0.3, 0.4, 0.0);
        }
        // Vanishing is held off for the first 40 ticks; after that, either an empty chest or an
        // expired lifetime removes it.
        if (age > 40 && (chest.isEmpty() || age >= lifetime)) {
            vanish(chest);
            return true;
        }
        return false;
    }

    private void vanish(ChestBlockEntity chest) {
        // Contents are cleared before the block becomes air, so leftover items are deleted with
        // the chest instead of staying behind.
        chest.clearContent();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                20, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.8f, 1.2f);
        CHESTS.remove(key(level.dimension(), pos));
    }

    @Override
    public void stop(MinecraftServer server) {
        // Removes this chest if it is still there, then clears the whole CHESTS set, including the
        // keys of every other active treasure chest.
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
            vanish(chest);
        }
        CHESTS.clear();
    }
}
