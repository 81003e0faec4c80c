package dev.bravelin.client.mixin;

import dev.bravelin.client.fluid.FluidManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the fluids of every block placed or broken in the client's level, so the simulations,
 * the jelly and the stored-fluid mesh see it at once.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {
    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void bravelin$blockChanged(final BlockPos pos, final BlockState oldState,
                                       final BlockState newState, final int flags,
                                       final CallbackInfo ci) {
        FluidManager.onBlockChanged(pos);
    }
}
