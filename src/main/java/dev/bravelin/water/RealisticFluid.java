package dev.bravelin.water;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

/**
 * The simulated fluids, water and lava, with their per-fluid settings.
 *
 * <p>{@link #fullBlock} is the amount that makes one full block.
 */
public enum RealisticFluid {
	WATER(FluidTags.WATER, 448, 56, 4),
	LAVA(FluidTags.LAVA, 56, 18, 10);

	private final TagKey<Fluid> tag;
	private final int fullBlock;
	private final int spreadDepth;
	private final int flowInterval;

	RealisticFluid(TagKey<Fluid> tag, int fullBlock, int spreadDepth, int flowInterval) {
		this.tag = tag;
		this.fullBlock = fullBlock;
		this.spreadDepth = spreadDepth;
		this.flowInterval = flowInterval;
	}

	public TagKey<Fluid> tag() {
		return tag;
	}

	public int fullBlock() {
		return fullBlock;
	}

	public int spreadDepth() {
		return spreadDepth;
	}

	public int flowInterval() {
		return flowInterval;
	}

	/** By index; out-of-range ids wrap around instead of failing. */
	public static RealisticFluid byId(int id) {
		RealisticFluid[] values = values();
		return values[Math.floorMod(id, values.length)];
	}
}
