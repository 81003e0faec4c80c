// Stand-in for the game's BlockEntityRenderState (net.minecraft.client.renderer.blockentity.state), written from the mod's callers.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What a block-entity renderer extracted for one block entity this frame. */
public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    /** Block light in bits 4-7, sky light in bits 20-23. */
    public int lightCoords;
}
