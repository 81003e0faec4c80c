// Stand-in for the game's BlockItem (net.minecraft.world.item), written from the mod's callers.
// Places its block against the clicked face, or into the clicked block when that one can be replaced.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        var level = context.getLevel();
        if (!level.getBlockState(place.getClickedPos()).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        var state = block.getStateForPlacement(place);
        if (state == null || !level.setBlockAndUpdate(place.getClickedPos(), state)) {
            return InteractionResult.FAIL;
        }
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
