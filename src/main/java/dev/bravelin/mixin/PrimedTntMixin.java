package dev.bravelin.mixin;

import dev.bravelin.water.RealisticFluidEntities;

import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * TNT that goes off in realistic water breaks no blocks. Vanilla water spares blocks through its
 * fluid state, which realistic water does not have, so the client's contact report decides instead.
 */
@Mixin(PrimedTnt.class)
public abstract class PrimedTntMixin {
    /**
     * The explosion runs on the server only, where the reported contacts are kept. Entities are still
     * pushed and hurt.
     */
    @ModifyArg(method = "explode", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/Level;explode(Lnet/minecraft/world/entity/Entity;DDDFZ)V"), index = 5)
    private boolean bravelin$keepBlocksInWater(final boolean breakBlocks) {
        return breakBlocks && !RealisticFluidEntities.tntInWater((PrimedTnt) (Object) this);
    }
}
