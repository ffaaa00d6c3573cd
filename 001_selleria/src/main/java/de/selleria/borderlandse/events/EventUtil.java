/*
 * Finds positions where a player can stand for the border events. standable tests one spot, ground
 * scans a column near a given height, and spotNear samples random columns in a ring around a
 * center, preferring ones the dimension border contains.
 */
package de.selleria.borderlandse.events;

import de.selleria.grenzland.border.BorderManager;
import de.selleria.grenzland.border.DimBorder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Shared helpers for the border events. */
final class EventUtil {
    private EventUtil() {}

    static boolean standable(ServerLevel level, BlockPos feet) {
        BlockState below = level.getBlockState(feet.below());
        // Needs a sturdy top face below, no collision at feet or head height, and no fluid at the
        // feet or in the block below.
        return below.isFaceSturdy(level, feet.below(), Direction.UP)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.below()).isEmpty();
    }

    /** Highest standable spot within 12 blocks above or below `y` in a loaded column; null if none. */
    static BlockPos ground(ServerLevel level, int x, int z, int y) {
        // Only the chunk holding the column is checked; when it is not loaded the result is null
        // and the chunk is not loaded.
        if (!level.hasChunkAt(new BlockPos(x, y, z))) return null;
        // Scans from y+12 down to y-12, so the first hit is the highest standable spot.
        for (int dy = 12; dy >= -12; dy--) {
            BlockPos feet = new BlockPos(x, y + dy, z);
            // Skips heights at the world bottom or too near the top for the head block to fit.
            if (feet.getY() <= level.getMinY() || feet.getY() >= level.getMaxY() - 2) continue;
            if (standable(level, feet)) return feet;
        }
        return null;
    }

    /**
     * Random standable spot within min..max blocks around a center, preferring unlocked ground.
     * Falls back to a locked spot unless unlockedOnly is set. Null when none found.
     */
    static BlockPos spotNear(ServerLevel level, BlockPos center, int minR, int maxR, RandomSource random,
            boolean unlockedOnly) {
        DimBorder border = BorderManager.get(level);
        BlockPos fallback = null;
        // Up to 40 random tries. A spot returns at once if there is no border, the border is open
        // or it contains the column; otherwise the first such spot is kept as the fallback.
        for (int i = 0; i < 40; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is uniform in minR..maxR; if maxR is below minR it is always minR.
            double dist = minR + random.nextDouble() * Math.max(0, maxR - minR);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * dist);
            BlockPos ground = ground(level, x, z, center.getY());
            if (ground == null) continue;
            if (border == null || BorderManager.isOpen(level) || border.contains(x, z)) {
                return ground;
            }
            if (fallback == null) fallback = ground;
        }
        return unlockedOnly ? null : fallback;
    }
}
