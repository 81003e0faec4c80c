package dev.bravelin.mixin;

import dev.bravelin.water.CurrentAccess;
import dev.bravelin.water.FluidContacts;
import dev.bravelin.water.RealisticFluid;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds realistic fluid contact to the entity's fluid interaction: fluid height, eye
 * submersion, and the current pushing the entity.
 */
@Mixin(EntityFluidInteraction.class)
public abstract class EntityFluidInteractionMixin {
    // Past this depth the current is taken at full strength; below it, it is scaled by depth.
    @Unique
    private static final double SHALLOW = 0.4;

    /**
     * The value type is unknown here, so each value is checked with instanceof CurrentAccess
     * before use.
     */
    @Shadow
    @Final
    private Reference2ObjectMap<TagKey<Fluid>, ?> currentAccumulators;

    /**
     * The contact found by the last update, used by the height and eye queries.
     */
    @Unique
    private FluidContacts.Contact bravelin$contact = FluidContacts.Contact.NONE;

    /**
     * Reads the entity's realistic fluid contact, applies fire and lava effects on the server,
     * marks the entity as in fluid and feeds each fluid's flow into its current accumulator.
     */
    @Inject(method = "update", at = @At("RETURN"), cancellable = true)
    private void bravelin$addRealisticFluids(final Entity entity, final boolean ignorePushable,
                                            final CallbackInfoReturnable<Boolean> cir) {
        final FluidContacts.Contact contact = FluidContacts.get(entity);
        // A null contact still replaces the stored one with NONE. This keeps a previous update's
        // contact from leaking into the height and eye queries, and those queries never see null.
        bravelin$contact = contact != null ? contact : FluidContacts.Contact.NONE;
        if (contact == null) {
            return;
        }
        // Fire clearing and lava damage happen only on the server. Clients only mark the entity as
        // in fluid and push it.
        if (entity.level() instanceof ServerLevel) {
            if (contact.water().height() > 0.0) {
                entity.clearFire();
            }
            // @formatter:off
            if (contact.lava().height() > 0.0) { entity.lavaIgnite(); entity.lavaHurt(); }
            // @formatter:on
        }
        for (final RealisticFluid fluid : RealisticFluid.values()) {
            final FluidContacts.Part part = contact.get(fluid);
            if (part.height() <= 0.0) {
                continue;
            }
            // Any fluid with positive height makes update report true, even if vanilla said false.
            // This code never sets the result to false.
            cir.setReturnValue(true);
            // Flows with a squared length at or below 1.0E-6 (length about 0.001) push nothing.
            // ignorePushable skips pushing but still reports the entity as in fluid.
            if (ignorePushable || !(part.flow().lengthSqr() > 1.0E-6)) {
                continue;
            }
            if (this.currentAccumulators.get(fluid.tag()) instanceof final CurrentAccess accumulator) {
                // Below SHALLOW the flow is scaled by depth. For example, a height of 0.2 gives
                // 0.2 / 0.4 = 0.5 of the flow. From 0.4 up the flow is used in full, and the
                // height is passed on either way.
                final double height = part.height();
                accumulator.bravelin$accumulate(
                    height < SHALLOW ? part.flow().scale(height / SHALLOW) : part.flow(), height);
            }
        }
    }

    // Lava queries read the lava part; water and entity-floatable queries read the water part.
    @Unique
    private FluidContacts.Part bravelin$partFor(final TagKey<Fluid> queried) {
        // Tags are compared by identity. Any other tag reads Part.NONE, which leaves vanilla
        // results unchanged.
        if (queried == FluidTags.LAVA) {
            return this.bravelin$contact.lava();
        }
        if (queried == FluidTags.WATER || queried == FluidTags.ENTITY_FLOATABLE) {
            return this.bravelin$contact.water();
        }
        return FluidContacts.Part.NONE;
    }

    /**
     * Reports the realistic fluid's height when it is above the vanilla one.
     */
    @Inject(method = "getFluidHeight", at = @At("RETURN"), cancellable = true)
    private void bravelin$realisticFluidHeight(final TagKey<Fluid> fluid,
                                              final CallbackInfoReturnable<Double> cir) {
        final double height = bravelin$partFor(fluid).height();
        // The result is only raised, never lowered below vanilla's height.
        if (height > cir.getReturnValueD()) {
            cir.setReturnValue(height);
        }
    }

    /**
     * Reports the eyes as in fluid when they are inside the realistic fluid.
     */
    @Inject(method = "isEyeInFluid", at = @At("RETURN"), cancellable = true)
    private void bravelin$realisticFluidEyes(final TagKey<Fluid> fluid,
                                            final CallbackInfoReturnable<Boolean> cir) {
        // ENTITY_FLOATABLE maps to water for height but is left out here, so vanilla's eye result
        // stands for it.
        if (fluid != FluidTags.ENTITY_FLOATABLE && bravelin$partFor(fluid).eyesInside()) {
            cir.setReturnValue(true);
        }
    }
}
