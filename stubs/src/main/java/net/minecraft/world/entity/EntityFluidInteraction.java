// Stand-in for the game's EntityFluidInteraction (net.minecraft.world.entity), written from the mod's
// mixins (EntityFluidInteractionMixin, CurrentAccumulatorMixin), which extend exactly these members.
// Each tick: how deep the entity stands in each fluid tag, whether its eyes are under, and the current
// that pushes it.
package net.minecraft.world.entity;

import it.unimi.dsi.fastutil.objects.Reference2ObjectMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityFluidInteraction {
    private static final List<TagKey<Fluid>> TAGS = List.of(FluidTags.WATER, FluidTags.LAVA, FluidTags.ENTITY_FLOATABLE);
    /** How strongly an accumulated current pushes per tick. */
    private static final double PUSH = 0.014;

    private final Reference2ObjectMap<TagKey<Fluid>, CurrentAccumulator> currentAccumulators = new Reference2ObjectOpenHashMap<>();
    private final Set<TagKey<Fluid>> eyesIn = new HashSet<>();

    /** Measures the vanilla fluids around the entity; true when it touches any. */
    public boolean update(Entity entity, boolean ignoreCurrent) {
        currentAccumulators.clear();
        eyesIn.clear();
        AABB box = entity.getBoundingBox();
        double eyeY = entity.getEyeY();
        boolean any = false;
        for (TagKey<Fluid> tag : TAGS) {
            CurrentAccumulator current = new CurrentAccumulator();
            currentAccumulators.put(tag, current);
            for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
                for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                    for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                        FluidState fluid = entity.level().getFluidState(new BlockPos(x, y, z));
                        double top = y + fluid.getOwnHeight();
                        if (fluid.is(tag) && top > box.minY) {
                            current.height = Math.max(current.height, Math.min(top - box.minY, entity.getBbHeight()));
                            if (y <= eyeY && eyeY < top) {
                                eyesIn.add(tag);
                            }
                        }
                    }
                }
            }
            any |= current.height > 0;
        }
        return any;
    }

    public double getFluidHeight(TagKey<Fluid> tag) {
        CurrentAccumulator current = currentAccumulators.get(tag);
        return current == null ? 0 : current.height;
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        return eyesIn.contains(tag);
    }

    /** Pushes the entity by the mean of each fluid's accumulated currents. */
    public void applyCurrents(Entity entity) {
        for (CurrentAccumulator current : currentAccumulators.values()) {
            if (current.height > 0 && current.count > 0) {
                entity.setDeltaMovement(entity.getDeltaMovement().add(current.sum.scale(PUSH / current.count)));
            }
        }
    }

    private static class CurrentAccumulator {
        private double height;
        private Vec3 sum = Vec3.ZERO;
        private int count;

        public void accumulate(Vec3 direction) {
            sum = sum.add(direction);
            count++;
        }
    }
}
