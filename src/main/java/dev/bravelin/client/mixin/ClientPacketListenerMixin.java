/*
 * Hooks the client's handling of a server-reported explosion and passes only its centre and radius
 * on to FluidManager, which does the pushing of realistic fluids.
 */
package dev.bravelin.client.mixin;

import dev.bravelin.client.fluid.FluidManager;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets an explosion the server reports push the realistic water and lava around it. */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    /**
     * Injecting at TAIL runs this hook after vanilla's own handling of the explosion has finished,
     * just before the method returns.
     */
    @Inject(method = "handleExplosion", at = @At("TAIL"))
    private void bravelin$explosion(final Vec3 centre, final float radius, final CallbackInfo ci) {
        FluidManager.onExplosion(centre, radius);
    }
}
