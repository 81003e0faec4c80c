package dev.bravelin.item;

import dev.bravelin.water.RealisticFluid;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Bucket of realistic water or lava. Pouring happens on the client, which spawns
 * the fluid in its simulation through a registered handler; the server only hands
 * back the empty bucket and plays the sound. The server's fluid store is not
 * touched here: fluid reaches it only through the stash payloads.
 */
public class RealisticBucketItem extends Item {
    /** Client-side pour hook; a no-op until one is set. */
    private static BiConsumer<RealisticFluid, BlockPos> clientPourHandler = (fluid, pos) -> {};

    private final RealisticFluid fluid;

    public RealisticBucketItem(RealisticFluid fluid, Item.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public RealisticFluid fluid() {
        return fluid;
    }

    /** Sets what the client does with a pour: this bucket's fluid at the target block. */
    public static void setClientPourHandler(BiConsumer<RealisticFluid, BlockPos> handler) {
        clientPourHandler = handler;
    }

    /**
     * Pours into the block touching the clicked face, as {@code /fluid pour} does.
     * Passes when no block is in reach.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        if (level.isClientSide()) {
            // Only the client simulates: the integrated server runs this same method.
            clientPourHandler.accept(fluid, target);
        } else {
            ItemStack held = player.getItemInHand(hand);
            player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, new ItemStack(Items.BUCKET)));
            level.playSound(null, target,
                    fluid == RealisticFluid.LAVA ? SoundEvents.BUCKET_EMPTY_LAVA : SoundEvents.BUCKET_EMPTY,
                    SoundSource.BLOCKS, 1f, 1f);
        }
        return InteractionResult.SUCCESS;
    }
}
