// Stand-in for the game's FlowingFluid (net.minecraft.world.level.material). Here vanilla fluids stay where
// they are placed: every fluid block is a still source.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
}
