/*
 * Lets EntityFluidInteractionMixin add a current to the nested current accumulator along with a
 * contact height.
 */
package dev.bravelin.mixin;

import dev.bravelin.water.CurrentAccess;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.entity.EntityFluidInteraction$CurrentAccumulator")
public abstract class CurrentAccumulatorMixin implements CurrentAccess {
    @Shadow
    private double height;

    @Shadow
    public abstract void accumulate(Vec3 direction);

    @Override
    public void bravelin$accumulate(final Vec3 direction, final double contactHeight) {
        // The height only grows: contacts of 0.3 and then 0.7 leave 0.7, and a later 0.2 keeps it
        // at 0.7.
        this.height = Math.max(this.height, contactHeight);
        accumulate(direction);
    }
}
