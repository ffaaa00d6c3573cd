// Stand-in for Minecraft's SubmitNodeCollector: runs each custom-geometry submission into a recording buffer kept for the frame report.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    private final List<BufferBuilder> submitted = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        BufferBuilder buffer = new BufferBuilder(renderType);
        // The renderer runs at once here; vanilla stores the submission and draws it later.
        renderer.render(poseStack.last().copy(), buffer);
        submitted.add(buffer);
    }

    public List<BufferBuilder> submitted() {
        return submitted;
    }

    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
