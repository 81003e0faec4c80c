// Stand-in for the game's LevelLightEngine (net.minecraft.world.level.lighting): a level's block light, and
// sky light as full where nothing with a collision shape stands above.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LightChunkGetter chunkSource;
    private final BlockLightEngine blockEngine;

    public LevelLightEngine(LightChunkGetter chunkSource) {
        this.chunkSource = chunkSource;
        this.blockEngine = new BlockLightEngine(chunkSource);
    }

    /** Queues a changed position; its light is settled before the next read. */
    public void checkBlock(BlockPos pos) {
        blockEngine.checkBlock(pos);
    }

    public int runLightUpdates() {
        return blockEngine.runLightUpdates();
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            if (blockEngine.hasLightWork()) {
                blockEngine.runLightUpdates();
            }
            return blockEngine.getLightValue(pos);
        }
        LevelReader level = chunkSource.getLevel();
        for (int y = pos.getY() + 1; y < level.getMinY() + level.getHeight(); y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return 0;
            }
        }
        return 15;
    }
}
