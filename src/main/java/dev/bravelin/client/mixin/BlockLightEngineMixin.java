package dev.bravelin.client.mixin;

import dev.bravelin.client.fluid.FluidLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.BlockLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises a block's emission to the light given off by fluid at that position. This only
 * happens for client levels, and only in sections where light is switched on.
 */
@Mixin(BlockLightEngine.class)
public abstract class BlockLightEngineMixin {
    @Inject(method = "getEmission", at = @At("RETURN"), cancellable = true)
    private void bravelin$fluidEmission(long blockNode, BlockState state,
                                       CallbackInfoReturnable<Integer> cir) {
        // The fluid emission is compared with vanilla's first, so the level and section lookups
        // below only run when fluid would raise the value. Emission is never lowered.
        final int emission = FluidLight.emission(blockNode);
        if (emission <= cir.getReturnValueI()) {
            return;
        }
        // This cast holds because LightEngineAccessor is mixed into LightEngine, which
        // BlockLightEngine extends.
        final LightEngineAccessor engine = (LightEngineAccessor) this;
        if (!(engine.bravelin$chunkSource().getLevel() instanceof ClientLevel)) {
            return;
        }
        // SectionPos.blockToSection turns the block node into the section key that the light-on
        // check expects.
        if (((LayerLightSectionStorageAccessor) engine.bravelin$storage())
            .bravelin$lightOnInSection(SectionPos.blockToSection(blockNode))) {
            cir.setReturnValue(emission);
        }
    }
}
