package dev.bravelin.water;

import net.minecraft.world.phys.Vec3;

/** Accumulates fluid currents onto the implementing entity. */
public interface CurrentAccess {

	/** Adds {@code flow}, weighted by {@code fraction}, to the accumulated current. */
	void bravelin$accumulate(Vec3 flow, double fraction);
}
