// Stand-in for the game's BlockPlaceContext (net.minecraft.world.item.context): where a block is placed,
// the clicked block itself if it can be replaced, else the one against the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placeAt;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getHitResult());
        BlockPos clicked = context.getHitResult().getBlockPos();
        placeAt = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return placeAt;
    }
}
