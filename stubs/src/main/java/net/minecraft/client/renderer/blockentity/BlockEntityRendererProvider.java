// Stand-in for the game's BlockEntityRendererProvider (net.minecraft.client.renderer.blockentity), written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a block-entity renderer once the renderer side has started. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may need at creation; the stand-in passes nothing. */
    record Context() {
    }
}
