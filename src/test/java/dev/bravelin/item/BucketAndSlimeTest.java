/*
 * Two tests run on the server side only. Each test gets its own temporary flat world and a player
 * from `TestServer.join`, while the mod itself is initialized once per JVM. The first test uses
 * the water bucket twice: aimed at the sky it returns PASS and keeps the bucket, and aimed at the
 * floor it returns SUCCESS and leaves a plain bucket in hand. The server's fluid store stays empty
 * throughout. The second test places the slime block through `useOn` with a hit on top of a floor
 * block, then checks the block's facing and its block entity.
 */
package dev.bravelin.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravelin.TestServer;
import dev.bravelin.block.JellyBlockEntity;
import dev.bravelin.block.RealisticSlimeBlock;
import dev.bravelin.registry.ModBlocks;
import dev.bravelin.registry.ModItems;
import dev.bravelin.water.RealisticFluid;
import dev.bravelin.water.RealisticFluidStorage;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's half of pouring a realistic bucket, and placing a realistic slime block. */
class BucketAndSlimeTest {
    @Test
    void pouringHandsBackTheEmptyBucketOnlyWhenABlockIsInReach(@TempDir Path world) {
        ServerPlayer player = TestServer.join(world);
        ServerLevel level = player.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.REALISTIC_WATER_BUCKET));

        // The miss has to come first, so the hand still holds the full bucket for the second use.
        player.lookAt(new Vec3(0.5, level.getFlatSurfaceY() + 20, 10.5)); // the sky: nothing to pour on
        assertEquals(InteractionResult.PASS, ModItems.REALISTIC_WATER_BUCKET.use(level, player, InteractionHand.MAIN_HAND));
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.REALISTIC_WATER_BUCKET));

        // The target sits on the surface two blocks along x from the player, which is within
        // reach.
        player.lookAt(new Vec3(2.5, level.getFlatSurfaceY(), 0.5)); // the floor
        assertEquals(InteractionResult.SUCCESS, ModItems.REALISTIC_WATER_BUCKET.use(level, player, InteractionHand.MAIN_HAND));
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BUCKET));
        // the server store only ever gets fluid from the client's stash
        assertTrue(RealisticFluidStorage.store(level).keptCells(RealisticFluid.WATER).isEmpty());
    }

    @Test
    void slimeFacesTheWayItsPlacerLooksAndCarriesAJellyEntity(@TempDir Path world) {
        ServerPlayer player = TestServer.join(world);
        ServerLevel level = player.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.REALISTIC_SLIME.asItem()));
        // The hit face below is UP, yet the test expects EAST, so the facing must come from the
        // placer's yaw and not from the clicked face.
        player.setYRot(-90); // looking east
        // `getFlatSurfaceY() - 1` is the top floor block, so the slime goes into the air block
        // above it.
        BlockPos floor = new BlockPos(3, level.getFlatSurfaceY() - 1, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);

        // The returned result is ignored; the assertions check the world instead.
        player.getItemInHand(InteractionHand.MAIN_HAND).getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, hit));

        BlockPos placed = floor.above();
        assertEquals(Direction.EAST, level.getBlockState(placed).getValue(RealisticSlimeBlock.FACING));
        assertInstanceOf(JellyBlockEntity.class, level.getBlockEntity(placed));
    }
}
