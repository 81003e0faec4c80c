// Stand-in for the game's ServerPlayerGameMode (net.minecraft.server.level): how a right click is resolved.
// The client's prediction runs the same steps on its own level.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ServerPlayerGameMode {
    private ServerPlayerGameMode() {
    }

    /**
     * A click on a block: the block's useItemOn; on TRY_WITH_EMPTY_HAND with the main hand its
     * useWithoutItem; then, unless the block took the click, the held item's useOn.
     */
    public static InteractionResult useItemOn(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
        if (result.consumesAction()) {
            return result;
        }
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
            result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (!stack.isEmpty()) {
            return stack.getItem().useOn(new UseOnContext(level, player, hand, hit));
        }
        return InteractionResult.PASS;
    }

    /** Using the held item in the air: Fabric's UseItemCallback first, then the item's use. */
    public static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        if (player.getItemInHand(hand).isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (result != InteractionResult.PASS) {
            return result;
        }
        return player.getItemInHand(hand).getItem().use(level, player, hand);
    }
}
