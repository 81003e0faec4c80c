package dev.bravelin.client.mixin;

import dev.bravelin.client.jelly.JellyPistonHook;

import net.minecraft.client.renderer.blockentity.PistonHeadRenderer;
import net.minecraft.client.renderer.blockentity.state.PistonHeadRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the moving block's state to the jelly hook, and stops the piston renderer from
 * drawing the block itself when the hook takes it.
 */
@Mixin(PistonHeadRenderer.class)
public abstract class PistonHeadRendererMixin {
    /**
     * Runs at TAIL, so vanilla extraction has already filled state.block. When that is null the
     * hook is never asked, because the && stops first.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void bravelin$carryJelly(final PistonMovingBlockEntity blockEntity,
                                    final PistonHeadRenderState state, final float partialTicks,
                                    final Vec3 cameraPosition,
                                    final ModelFeatureRenderer.CrumblingOverlay breakProgress,
                                    final CallbackInfo ci) {
        // A block taken by the hook is no longer drawn here.
        if (state.block != null
            && JellyPistonHook.takeCarried(
                state, blockEntity.getBlockPos(), blockEntity.getMovementDirection(),
                blockEntity.getMovedState())) {
            // Once the hook has returned true for this block, clearing it prevents the same block
            // from being drawn twice.
            state.block = null;
        }
    }
}
