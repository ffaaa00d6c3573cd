// Stand-in for Minecraft's VertexConsumer: takes vertices with a colour.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/**
 * Only positions and colours come in here; Minecraft's VertexConsumer also takes texture, light,
 * overlay and normal values.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f v = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }
}
