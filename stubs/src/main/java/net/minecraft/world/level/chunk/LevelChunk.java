// Stand-in for the game's LevelChunk (net.minecraft.world.level.chunk): the blocks of one 16x16 column in
// 16-high sections (an all-air section is absent) and the block entities in it.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final BlockState[][] sections;
    /** Block entities by packed block position. */
    public final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();

    public LevelChunk(ChunkPos pos, int minY, int height) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new BlockState[height >> 4][];
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState[] section = sections[(y - minY) >> 4];
        return section == null ? Blocks.AIR.defaultBlockState() : section[index(x, y, z)];
    }

    /** Sets the block and gives back the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int s = (y - minY) >> 4;
        if (sections[s] == null) {
            if (state.isAir()) {
                return state;
            }
            sections[s] = new BlockState[4096];
            java.util.Arrays.fill(sections[s], Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = sections[s][i];
        sections[s][i] = state;
        return old;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    /** A copy of the blocks without the block entities: what a server sends its clients. */
    public LevelChunk copyBlocks() {
        LevelChunk copy = new LevelChunk(pos, minY, sections.length << 4);
        for (int i = 0; i < sections.length; i++) {
            copy.sections[i] = sections[i] == null ? null : sections[i].clone();
        }
        return copy;
    }
}
