// Stand-in for the game's LevelReader (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    int getMinY();

    int getHeight();

    boolean hasChunkAt(BlockPos pos);

    default boolean isInsideBuildHeight(int y) {
        return y >= getMinY() && y < getMinY() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return !isInsideBuildHeight(pos.getY());
    }
}
