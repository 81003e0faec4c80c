// Stand-in for the game's CameraRenderState (net.minecraft.client.renderer.state.level), written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The camera of this frame: eye position, view rotation, and the reverse-Z projection the frame
 * is drawn with (fov in degrees, near and far in blocks).
 */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public float fov = 70.0F;
    public float near = 0.05F;
    public float far = 1024.0F;
}
