/*
 * Drops glowing items from the sky as a timed event, in one of two modes chosen by the two start
 * methods. In star mode, random loot lands around the group's center; in stone mode, claim stones
 * land next to random group members. Each tick counts age, and every every-th tick one falling
 * item is spawned at a chosen spot with particles and sound. The event finishes after total drop
 * attempts, and both numbers are fixed at construction from the mode and the group size.
 */
package de.selleria.borderlandse.events;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Falling-star rain: random loot around the center, or claim stones dropped near the players. */
final class StarRain implements Events.Running {
    private final ServerLevel level;
    private final BlockPos center;
    /**
     * The group's player list is kept as given and is read only in stone mode to pick drop
     * targets.
     */
    private final List<ServerPlayer> players;
    private final boolean stones;
    private final int total;
    private final int every;
    private final RandomSource random = RandomSource.create();

    private int dropped;
    private int age;

    private StarRain(Events.Group g, boolean stones) {
        this.level = g.level();
        this.center = g.center();
        this.players = g.players();
        this.stones = stones;
        // Stone mode drops two per player, at least 4, spread over about 400 ticks: 3 players give
        // 6 drops 66 ticks apart. The 5 tick floor applies once total passes 80.
        this.total = stones ? Math.max(4, g.players().size() * 2) : 30;
        this.every = stones ? Math.max(5, 400 / total) : 40; // stars: every 2s for a minute
    }

    static boolean stars(Events.Group g) {
        Events.add(new StarRain(g, false));
        Events.announce(g, "Sternschnuppen!", "Schaut nach oben – fangt die Sterne",
                Component.literal("Sternschnuppen-Regen bei " + g.names()
                        + "! Eine Minute lang fallen Schätze vom Himmel.").withStyle(ChatFormatting.AQUA));
        return true;
    }

    static boolean stones(Events.Group g) {
        Events.add(new StarRain(g, true));
        Events.announce(g, "Grenzsteinregen!", "Grenzsteine fallen vom Himmel",
                Component.literal("Grenzsteinregen bei " + g.names() + "! Sammelt die Grenzsteine ein.")
                        .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /**
     * A drop attempt counts even when no spot was found, so the event always ends after total
     * intervals, e.g. 30 × 40 = 1200 ticks for stars.
     */
    @Override
    public boolean tick(MinecraftServer server, int tick) {
        age++;
        if (age % every != 0) {
            return false;
        }
        BlockPos target = target();
        if (target != null) {
            drop(target);
        }
        return ++dropped >= total;
    }

    private BlockPos target() {
        // If the chosen member is dead or in another dimension, or the list is empty, the drop
        // falls back to a spot near the center as in star mode, and that spot may be null.
        if (stones && !players.isEmpty()) {
            ServerPlayer p = players.get(random.nextInt(players.size()));
            if (p.isAlive() && p.level() == level) {
                BlockPos spot = EventUtil.spotNear(level, p.blockPosition(), 1, 6, random, true);
                // When no spot near the player is found, the stone lands on the player's own
                // block.
                return spot != null ? spot : p.blockPosition();
            }
        }
        return EventUtil.spotNear(level, center, 2, 24, random, true);
    }

    private void drop(BlockPos ground) {
        double x = ground.getX() + 0.5, z = ground.getZ() + 0.5;
        // The item spawns 18 blocks above the ground spot but at least 2 below the build limit,
        // with a small downward speed; it glows and can be picked up after 10 ticks.
        double y = Math.min(ground.getY() + 18, level.getMaxY() - 2);
        ItemStack stack = stones ? Events.stone(1, 1) : loot();
        ItemEntity item = new ItemEntity(level, x, y, z, stack, 0, -0.2, 0);
        item.setGlowingTag(true);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
        level.sendParticles(stones ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.FIREWORK,
                x, y + 1.0, z, 30, 0.6, 0.6, 0.6, 0.08);
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 12, 0.2, 2.0, 0.2, 0.01);
        // The sound plays 4 blocks above the ground, with a random pitch between 1.0 and 1.4.
        level.playSound(null, x, ground.getY() + 4, z,
                stones ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.FIREWORK_ROCKET_TWINKLE,
                SoundSource.AMBIENT, 1.2f, 1.0f + random.nextFloat() * 0.4f);
    }

    private ItemStack loot() {
        // Odds of the 0–99 roll: iron 30%, gold 20%, lapis 12%, redstone 10%, emeralds 12%,
        // amethyst 6%, a diamond 5% and a stone 5%; a roll of 55, for example, gives 3 to 6 lapis.
        int r = random.nextInt(100);
        if (r < 30) return new ItemStack(Items.IRON_INGOT, 1 + random.nextInt(3));
        if (r < 50) return new ItemStack(Items.GOLD_INGOT, 1 + random.nextInt(2));
        if (r < 62) return new ItemStack(Items.LAPIS_LAZULI, 3 + random.nextInt(4));
        if (r < 72) return new ItemStack(Items.REDSTONE, 3 + random.nextInt(4));
        if (r < 84) return new ItemStack(Items.EMERALD, 1 + random.nextInt(3));
        if (r < 90) return new ItemStack(Items.AMETHYST_SHARD, 2 + random.nextInt(3));
        if (r < 95) return new ItemStack(Items.DIAMOND);
        return Events.stone(1, 1); // the rare star jackpot
    }
}
