// Stand-in for the game's LayerLightSectionStorage (net.minecraft.world.level.lighting): one light layer's
// values, kept per block position in the map M (absent = 0), and which sections light may enter.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LayerLightSectionStorage<M extends Long2ByteMap> {
    protected final M values;
    private final LightChunkGetter chunkSource;

    protected LayerLightSectionStorage(M values, LightChunkGetter chunkSource) {
        this.values = values;
        this.chunkSource = chunkSource;
    }

    /** Light is on in a section while its chunk is loaded. */
    protected boolean lightOnInSection(long sectionNode) {
        return chunkSource.getLevel().hasChunkAt(new net.minecraft.core.BlockPos(
                SectionPos.x(sectionNode) << 4, 0, SectionPos.z(sectionNode) << 4));
    }

    int get(long blockNode) {
        return values.get(blockNode);
    }

    void set(long blockNode, int level) {
        if (level == 0) {
            values.remove(blockNode);
        } else {
            values.put(blockNode, (byte) level);
        }
    }
}
