// Stand-in for the game's BlockLightEngine (net.minecraft.world.level.lighting): the light blocks give off.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

public final class BlockLightEngine extends LightEngine<Long2ByteOpenHashMap, LayerLightSectionStorage<Long2ByteOpenHashMap>> {
    public BlockLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new LayerLightSectionStorage<>(new Long2ByteOpenHashMap(), chunkSource));
    }

    /**
     * Unlike the game, this stub ignores whether light is on in the section.
     */
    @Override
    protected int getEmission(long blockNode, BlockState state) {
        return state.getLightEmission();
    }
}
