// Stand-in for Minecraft's LevelRenderState: the extracted state of the frame being rendered.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
