package dev.bravelin.client.fluid;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Block-light emission of lit fluid cells.
 *
 * <p>Holds the current set of glowing block positions, replaced whole on every update, and tells
 * the light engine about each cell whose glow changed.
 */
public final class FluidLight {

	/** Block-light level a lit cell gives off. */
	public static final int LAVA_EMISSION = 15;

	/**
	 * Only ever replaced whole and never changed after publishing, so a reader holding one
	 * reference sees a consistent set.
	 */
	private static volatile LongOpenHashSet lit = new LongOpenHashSet();

	private FluidLight() {
	}

	/**
	 * Block-light emission for a block position key.
	 *
	 * @param blockNode the position to light, as {@link BlockPos#asLong()}
	 * @return {@link #LAVA_EMISSION} where the position is lit, 0 elsewhere
	 */
	public static int emission(long blockNode) {
		// Read once, so the isEmpty check and contains test the same set.
		LongOpenHashSet blocks = lit;
		return !blocks.isEmpty() && blocks.contains(blockNode) ? LAVA_EMISSION : 0;
	}

	/**
	 * Replace the glowing set, and have the light engine recheck every cell that was added or
	 * removed.
	 *
	 * <p>{@code next} is kept as the new set and must not be mutated afterwards.
	 */
	public static void update(@Nullable ClientLevel level, LongOpenHashSet next) {
		LongOpenHashSet previous = lit;
		// Nothing to relight when both sets are empty.
		if (previous.isEmpty() && next.isEmpty()) {
			return;
		}
		lit = next;
		// Without a level the set is still replaced, but no cells are rechecked.
		if (level == null) {
			return;
		}
		LevelLightEngine engine = level.getLightEngine();
		// Cells that stopped glowing are rechecked so they lose the emitted light.
		LongIterator previousIterator = previous.iterator();
		while (previousIterator.hasNext()) {
			long pos = previousIterator.nextLong();
			if (!next.contains(pos)) {
				engine.checkBlock(BlockPos.of(pos));
			}
		}
		// Cells that started glowing are rechecked so they gain it.
		LongIterator nextIterator = next.iterator();
		while (nextIterator.hasNext()) {
			long pos = nextIterator.nextLong();
			if (!previous.contains(pos)) {
				engine.checkBlock(BlockPos.of(pos));
			}
		}
	}

	/** Same relighting, with an empty set. */
	public static void clear(@Nullable ClientLevel level) {
		update(level, new LongOpenHashSet());
	}
}
