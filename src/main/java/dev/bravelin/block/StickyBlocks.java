package dev.bravelin.block;

import dev.bravelin.registry.ModBlocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sticky-block checks that treat the realistic slime and honey blocks as
 * their vanilla counterparts.
 */
public final class StickyBlocks {
    private StickyBlocks() {
    }

    public static boolean is(BlockState state, Block block) {
        if (state.is(block)) {
            return true;
        }
        if (block == Blocks.SLIME_BLOCK) {
            return state.is(ModBlocks.REALISTIC_SLIME);
        }
        if (block == Blocks.HONEY_BLOCK) {
            return state.is(ModBlocks.REALISTIC_HONEY);
        }
        return false;
    }

    /** True for the realistic slime and honey blocks. */
    public static boolean isRealistic(BlockState state) {
        return state.is(ModBlocks.REALISTIC_SLIME) || state.is(ModBlocks.REALISTIC_HONEY);
    }
}
