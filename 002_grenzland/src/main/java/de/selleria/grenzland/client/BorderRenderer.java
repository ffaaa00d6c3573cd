/*
 * Draws a red line on the ground along the outer edges of the border column set for the player's
 * current dimension, plus a vertical glow that fades upward. collect runs every frame: it decides
 * whether the cached geometry is stale, calls rebuild to refill the shared static vertex list, and
 * submits a copy of that list as quads. Vertices are stored relative to an origin captured at
 * rebuild time, so collect only has to shift the pose by origin minus the current camera position.
 */
package de.selleria.grenzland.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.selleria.grenzland.border.DimBorder;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Malt die Grenzlinie als rote Linie nur direkt an der Grenze. */
public final class BorderRenderer {
    /** Wie weit die Linie sichtbar ist. */
    private static final int RANGE = 48;
    /** Wie weit sich der Spieler fortbewegen muss, bis die Geometrie neu gebaut wird. */
    private static final double REBUILD_DISTANCE = 3.0;
    /**
     * Forces a rebuild after this many frames even when the camera has not moved, so block changes
     * near the border are picked up.
     */
    private static final int REBUILD_FRAMES = 40;
    /**
     * Upper bound on how many blocks above or below the camera height the floor search reaches,
     * however far away the column is.
     */
    private static final int MAX_FLOOR_SCAN = 32;

    private static final int RED = 255;
    private static final int GREEN = 30;
    private static final int BLUE = 30;
    /**
     * Alphas range from 0 to 255; the flat strip uses LINE_ALPHA, and the glow starts at
     * GLOW_ALPHA on the ground and fades to 0 at GLOW_HEIGHT blocks above it.
     */
    private static final int LINE_ALPHA = 230;
    private static final int GLOW_ALPHA = 130;
    private static final float GLOW_HEIGHT = 0.55f;

    /** x, y, z (relativ zum Ursprung), Alpha. */
    private static final FloatArrayList VERTICES = new FloatArrayList();
    /**
     * Camera position at the last rebuild; every stored vertex is relative to it, which keeps the
     * float coordinates small.
     */
    private static double originX;
    private static double originY;
    private static double originZ;
    private static String builtDimension;
    /**
     * Starts at -1 so it differs from the initial version 0 and the first frame rebuilds; a null
     * builtDimension has the same effect.
     */
    private static int builtVersion = -1;
    private static int framesSinceBuild;

    private BorderRenderer() {
    }

    /**
     * Called once per frame during level rendering; it returns without drawing when there is no
     * level, rendering is switched off, or no border set has arrived for this dimension.
     */
    public static void collect(LevelRenderContext context) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !ClientBorders.renderEnabled()) {
            return;
        }
        String dimension = level.dimension().identifier().toString();
        LongOpenHashSet columns = ClientBorders.get(dimension);
        if (columns == null) {
            return;
        }
        Vec3 cam = context.levelState().cameraRenderState.pos;

        // Rebuilds when the dimension or the synced data changed, every REBUILD_FRAMES frames, or
        // once the camera has moved more than REBUILD_DISTANCE from the origin; squared distances
        // are compared, so 3 blocks becomes a threshold of 9.
        framesSinceBuild++;
        if (!dimension.equals(builtDimension)
                || builtVersion != ClientBorders.version()
                || framesSinceBuild >= REBUILD_FRAMES
                || cam.distanceToSqr(originX, originY, originZ) > REBUILD_DISTANCE * REBUILD_DISTANCE) {
            rebuild(level, columns, cam);
            builtDimension = dimension;
            builtVersion = ClientBorders.version();
            framesSinceBuild = 0;
        }

        if (VERTICES.isEmpty()) {
            return;
        }
        // Copies the list into an array so the submitted callback draws this frame's geometry even
        // if a later rebuild clears the list.
        float[] data = VERTICES.toFloatArray();
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // Vertices are relative to the origin, so the pose shifts by origin minus camera: with
        // origin (100.5, 64, 20) and the camera now at (101.5, 64, 20), the geometry moves by (-1,
        // 0, 0).
        poseStack.translate(originX - cam.x, originY - cam.y, originZ - cam.z);
        context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, consumer) -> {
            // Four floats make one vertex (x, y, z, alpha), and every four vertices form one quad
            // for the debug quad render type.
            for (int i = 0; i < data.length; i += 4) {
                consumer.addVertex(pose, data[i], data[i + 1], data[i + 2])
                        .setColor(RED, GREEN, BLUE, (int) data[i + 3]);
            }
        });
        poseStack.popPose();
    }

    /** Baut aus allen Grenzkacheln nahe dem Spieler die Linie nach. */
    private static void rebuild(ClientLevel level, LongOpenHashSet columns, Vec3 cam) {
        // Moves the origin to the camera, then emits one edge for each side of a border column
        // whose neighbour on that side is not in the set, on every floor found in that column.
        VERTICES.clear();
        originX = cam.x;
        originY = cam.y;
        originZ = cam.z;

        int cx = (int) Math.floor(cam.x);
        int cy = (int) Math.floor(cam.y);
        int cz = (int) Math.floor(cam.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Scans a 97 x 97 square; the dist > RANGE check below trims it to a circle of radius RANGE.
        for (int x = cx - RANGE; x <= cx + RANGE; x++) {
            for (int z = cz - RANGE; z <= cz + RANGE; z++) {
                if (!columns.contains(DimBorder.key(x, z))) {
                    continue;
                }
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (columns.contains(DimBorder.key(x + d.getStepX(), z + d.getStepZ()))) {
                        continue;
                    }
                    double wx = x + 0.5 - cam.x;
                    double wz = z + 0.5 - cam.z;
                    double dist = Math.sqrt(wx * wx + wz * wz);
                    // The load check tests the column only at camera height, before any block
                    // states are read.
                    if (dist > RANGE || !level.isLoaded(pos.set(x, cy, z))) {
                        continue;
                    }
                    // Auf dem Grund zeichnen: um die Kamerahöhe nach Boden suchen,
                    // mit wachsender Entfernung in einem größeren Bereich.
                    int up = Math.min(MAX_FLOOR_SCAN, 4 + (int) (dist / 3));
                    int down = Math.min(MAX_FLOOR_SCAN, 6 + (int) (dist / 2));
                    float width = (float) (0.08 + dist * 0.006);
                    // Every matching y gets its own edge, so stacked floors such as a cave below
                    // the surface each get a line.
                    for (int y = cy + up; y >= cy - down; y--) {
                        if (isFloor(level, pos.set(x, y, z))) {
                            addEdge(x, y, z, d, width);
                        }
                    }
                }
            }
        }
    }

    /** Scharfe Linie am Grund und ein nach oben verblassender Schimmer. */
    private static void addEdge(int x, int y, int z, Direction d, float width) {
        // A and B are the two corners of the block side facing d; default handles EAST, the only
        // horizontal direction left.
        double ax, az, bx, bz;
        switch (d) {
            case NORTH -> {
                ax = x;
                az = z;
                bx = x + 1;
                bz = z;
            }
            case SOUTH -> {
                ax = x;
                az = z + 1;
                bx = x + 1;
                bz = z + 1;
            }
            case WEST -> {
                ax = x;
                az = z;
                bx = x;
                bz = z + 1;
            }
            default -> {
                ax = x + 1;
                az = z;
                bx = x + 1;
                bz = z + 1;
            }
        }
        // The inset points opposite to d, back into the border column: for NORTH, step z is -1, so
        // the strip runs from z to z + width.
        double ix = -d.getStepX() * width;
        double iz = -d.getStepZ() * width;
        // Y bleibt auf der Linienfläche konstant
        double floor = y + 0.02;
        double top = y + 0.02 + GLOW_HEIGHT;

        // The first quad is the flat, nearly opaque strip; the second is a vertical sheet whose
        // alpha is GLOW_ALPHA at the ground and 0 at the top, so the glow fades as the vertex
        // colours are interpolated.
        vertex(ax, floor, az, LINE_ALPHA);
        vertex(bx, floor, bz, LINE_ALPHA);
        vertex(bx + ix, floor, bz + iz, LINE_ALPHA);
        vertex(ax + ix, floor, az + iz, LINE_ALPHA);

        vertex(ax, floor, az, GLOW_ALPHA);
        vertex(bx, floor, bz, GLOW_ALPHA);
        vertex(bx, top, bz, 0);
        vertex(ax, top, az, 0);
    }

    private static void vertex(double x, double y, double z, int alpha) {
        // Stores the position relative to the current origin; alpha is kept as a float and cast
        // back to int when drawn.
        VERTICES.add((float) (x - originX));
        VERTICES.add((float) (y - originY));
        VERTICES.add((float) (z - originZ));
        VERTICES.add(alpha);
    }

    /** Eine begehbare Fläche hat selbst keine harte Form und hat festen Boden darunter. */
    private static boolean isFloor(ClientLevel level, BlockPos.MutableBlockPos pos) {
        BlockState at = level.getBlockState(pos);
        if (at.blocksMotion()) {
            return false;
        }
        // Moving down and back up leaves the caller's mutable position as it was passed in.
        pos.move(Direction.DOWN);
        BlockState below = level.getBlockState(pos);
        pos.move(Direction.UP);
        if (below.blocksMotion()) {
            return true;
        }
        // über Wasser ist die Wasseroberfläche der Boden
        return at.isAir() && !below.getFluidState().isEmpty();
    }
}
