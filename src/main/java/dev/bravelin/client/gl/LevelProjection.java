package dev.bravelin.client.gl;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;

/**
 * The projection the level was drawn with this frame, which the mod's passes need to depth-test
 * against the main depth buffer and to rebuild positions from it. It is the reverse-Z perspective
 * (depth 1 at the near plane, 0 at the far plane) the renderer extracted into the frame's camera.
 */
public final class LevelProjection {
    private LevelProjection() {
    }

    /** The frame's projection; it belongs to the camera state, so callers copy it. */
    public static Matrix4fc get(CameraRenderState camera) {
        return camera.projectionMatrix;
    }
}
