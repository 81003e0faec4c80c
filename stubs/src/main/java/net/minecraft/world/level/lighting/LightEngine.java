// Stand-in for the game's LightEngine (net.minecraft.world.level.lighting): a light layer spread block by
// block, one level lost per step, stopped by blocks with a collision shape. Changed positions are queued by
// checkBlock and settled by runLightUpdates: light that came through them is taken away, then spread again.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LightEngine<M extends Long2ByteMap, S extends LayerLightSectionStorage<M>> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    /** The light a block gives off by itself at a packed position. */
    protected abstract int getEmission(long blockNode, BlockState state);

    public void checkBlock(BlockPos pos) {
        pending.add(pos.asLong());
    }

    public boolean hasLightWork() {
        return !pending.isEmpty();
    }

    public int getLightValue(BlockPos pos) {
        return storage.get(pos.asLong());
    }

    /** Settles every queued position; returns how many there were. */
    public int runLightUpdates() {
        int count = pending.size();
        LongArrayFIFOQueue dark = new LongArrayFIFOQueue();
        IntArrayFIFOQueue darkLevels = new IntArrayFIFOQueue();
        LongArrayFIFOQueue bright = new LongArrayFIFOQueue();
        for (long node : pending) {
            int old = storage.get(node);
            if (old > 0) {
                storage.set(node, 0);
                dark.enqueue(node);
                darkLevels.enqueue(old);
            }
            bright.enqueue(node);
            // An opened position takes light in from its neighbours.
            for (Direction direction : Direction.values()) {
                bright.enqueue(BlockPos.offset(node, direction.getStepX(), direction.getStepY(), direction.getStepZ()));
            }
        }
        pending.clear();
        // Light weaker than what was taken away came from it and goes too; stronger light spreads back in.
        while (!dark.isEmpty()) {
            long node = dark.dequeueLong();
            int level = darkLevels.dequeueInt();
            for (Direction direction : Direction.values()) {
                long next = BlockPos.offset(node, direction.getStepX(), direction.getStepY(), direction.getStepZ());
                int light = storage.get(next);
                if (light > 0 && light < level) {
                    storage.set(next, 0);
                    dark.enqueue(next);
                    darkLevels.enqueue(light);
                }
                if (light > 0) {
                    bright.enqueue(next);
                }
            }
        }
        LongArrayFIFOQueue spread = new LongArrayFIFOQueue();
        while (!bright.isEmpty()) {
            long node = bright.dequeueLong();
            int emission = getEmission(node, chunkSource.getLevel().getBlockState(BlockPos.of(node)));
            if (emission > storage.get(node)) {
                storage.set(node, emission);
            }
            spread.enqueue(node);
        }
        while (!spread.isEmpty()) {
            long node = spread.dequeueLong();
            int level = storage.get(node) - 1;
            for (Direction direction : Direction.values()) {
                long next = BlockPos.offset(node, direction.getStepX(), direction.getStepY(), direction.getStepZ());
                if (level > storage.get(next) && storage.lightOnInSection(SectionPos.blockToSection(next))
                        && passesLight(next)) {
                    storage.set(next, level);
                    spread.enqueue(next);
                }
            }
        }
        return count;
    }

    private boolean passesLight(long node) {
        BlockPos pos = BlockPos.of(node);
        return chunkSource.getLevel().getBlockState(pos).getCollisionShape(chunkSource.getLevel(), pos).isEmpty();
    }
}
