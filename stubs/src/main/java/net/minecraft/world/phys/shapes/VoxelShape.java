// Stand-in for the game's VoxelShape (net.minecraft.world.phys.shapes): here a block's shape is one box in
// block-local coordinates, or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

public record VoxelShape(@Nullable AABB box) {
    public boolean isEmpty() {
        return box == null;
    }
}
