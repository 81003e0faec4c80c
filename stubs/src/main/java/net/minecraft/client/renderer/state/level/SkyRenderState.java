// Stand-in for the game's SkyRenderState (net.minecraft.client.renderer.state.level), written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import org.joml.Vector3f;

/** The sky of this frame: the sun's angle (0 at noon, radians) and the sky colour. */
public class SkyRenderState {
    public float sunAngle;
    public Vector3f skyColor;
}
