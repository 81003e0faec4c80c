// Stand-in for the game's LevelRenderState (net.minecraft.client.renderer.state.level), written from the mod's callers.
package net.minecraft.client.renderer.state.level;

/** What the level renderer extracted for this frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final SkyRenderState skyRenderState = new SkyRenderState();
}
