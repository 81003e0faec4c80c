// Stand-in for the game's PistonHeadRenderState (net.minecraft.client.renderer.blockentity.state), written from the mod's callers.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.world.level.block.state.BlockState;

/** A moving piston block: its state (null when nothing is drawn) and its offset mid-travel. */
public class PistonHeadRenderState extends BlockEntityRenderState {
    public BlockState block;
    public float xOffset;
    public float yOffset;
    public float zOffset;
}
