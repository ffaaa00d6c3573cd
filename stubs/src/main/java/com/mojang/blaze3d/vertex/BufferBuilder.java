// Stand-in for Minecraft's BufferBuilder: records the vertices (position, colour) of one submission; four make a quad.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Unlike Minecraft's BufferBuilder, which writes vertex data into native memory, this stub keeps
 * each vertex as a float array that stays opaque white until setColor.
 */
public class BufferBuilder implements VertexConsumer {
    private final RenderType renderType;
    /** x, y, z, red, green, blue, alpha per vertex. */
    private final List<float[]> vertices = new ArrayList<>();

    public BufferBuilder(RenderType renderType) {
        this.renderType = renderType;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new float[] {x, y, z, 255, 255, 255, 255});
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        float[] v = vertices.get(vertices.size() - 1);
        v[3] = red;
        v[4] = green;
        v[5] = blue;
        v[6] = alpha;
        return this;
    }

    public RenderType renderType() {
        return renderType;
    }

    public List<float[]> vertices() {
        return vertices;
    }

    public int quadCount() {
        return vertices.size() / 4;
    }

    /** Render type, quad count and the box (camera-relative) the vertices span. */
    @Override
    public String toString() {
        if (vertices.isEmpty()) {
            return renderType + ": 0 quads";
        }
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] v : vertices) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], v[i]);
                max[i] = Math.max(max[i], v[i]);
            }
        }
        float[] first = vertices.get(0);
        return String.format(java.util.Locale.ROOT,
                "%s: %d quads from (%.2f, %.2f, %.2f) to (%.2f, %.2f, %.2f), first colour %d,%d,%d,%d",
                renderType, quadCount(), min[0], min[1], min[2], max[0], max[1], max[2],
                (int) first[3], (int) first[4], (int) first[5], (int) first[6]);
    }
}
