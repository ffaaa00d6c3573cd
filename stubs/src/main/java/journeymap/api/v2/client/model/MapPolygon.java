// Stand-in for JourneyMap API's MapPolygon: the corner points of one ring.
package journeymap.api.v2.client.model;

import java.util.List;

import net.minecraft.core.BlockPos;

public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(BlockPos... points) {
        this.points = List.of(points);
    }

    public MapPolygon(List<BlockPos> points) {
        this.points = List.copyOf(points);
    }

    /** Point count and the x/z box of the points. */
    @Override
    public String toString() {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : points) {
            minX = Math.min(minX, p.getX());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxZ = Math.max(maxZ, p.getZ());
        }
        return points.size() + " points (" + minX + "," + minZ + ")-(" + maxX + "," + maxZ + ")";
    }
}
