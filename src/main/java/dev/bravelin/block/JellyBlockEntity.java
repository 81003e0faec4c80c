/*
 * A block entity that holds no data and is bound to the jelly block entity type; the realistic
 * honey block creates one for each placed block.
 */
package dev.bravelin.block;

import dev.bravelin.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stateless block entity attached to the jelly blocks. */
public class JellyBlockEntity extends BlockEntity {
    public JellyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.JELLY_ENTITY, pos, state);
    }
}
