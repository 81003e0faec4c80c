package dev.bravelin.client.jelly;

import net.minecraft.client.renderer.blockentity.state.PistonHeadRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hands jelly blocks carried by a piston over to the jelly scene.
 */
public final class JellyPistonHook {

    private JellyPistonHook() {}

    /** Returns true when the moved block is jelly and has been added to the scene. */
    public static boolean takeCarried(PistonHeadRenderState state, BlockPos destination,
            Direction direction, BlockState moved) {
        // A null material means the block is not jelly, so this returns false and leaves the scene
        // untouched.
        final JellyField.Material material = JellyField.materialOf(moved);
        if (material == null) {
            return false;
        }
        JellyField.noteDrawn();
        JellyField.noteMoving(destination, direction, material);
        // The piston's render offsets place the block mid-travel. Carried set to true makes it
        // expose faces against resting jelly.
        JellyScene.add(destination, material, moved, state.lightCoords,
                state.xOffset, state.yOffset, state.zOffset, true);
        return true;
    }
}
