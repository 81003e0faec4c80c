package dev.bravelin.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.bravelin.block.StickyBlocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes the realistic slime and honey blocks sticky for pistons: wherever the piston's structure
 * check asks a state whether it is slime or honey, the realistic block answers as its vanilla
 * counterpart.
 */
@Mixin(PistonStructureResolver.class)
public abstract class PistonStructureResolverMixin {
    /**
     * Both methods are static, so the handler is too. StickyBlocks asks the original question first,
     * so vanilla answers stand.
     */
    @WrapOperation(method = {"isSticky", "canStickToEachOther"}, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/world/level/block/Block;)Z"))
    private static boolean bravelin$realisticSticky(final BlockState state, final Block block,
                                                   final Operation<Boolean> original) {
        return original.call(state, block) || StickyBlocks.is(state, block);
    }
}
