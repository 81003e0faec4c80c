// Stand-in for the game's WorldOptions (net.minecraft.world.level.levelgen), written from the mod's callers.
package net.minecraft.world.level.levelgen;

/** The seed and generation switches of a new world. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
