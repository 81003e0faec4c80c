package dev.bravelin.block;

import dev.bravelin.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stateless holder: present so loaded outlets receive client ticks. */
public class FluidOutletBlockEntity extends BlockEntity {
    public FluidOutletBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.FLUID_OUTLET_ENTITY, pos, state);
    }
}
