package dev.bravelin.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Honey block with its vanilla block render suppressed. It stays a
 * {@link HoneyBlock}, so its honey behaviour is unchanged, and carries a
 * {@link JellyBlockEntity}.
 */
public class RealisticHoneyBlock extends HoneyBlock implements EntityBlock {
    public RealisticHoneyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JellyBlockEntity(pos, state);
    }
}
