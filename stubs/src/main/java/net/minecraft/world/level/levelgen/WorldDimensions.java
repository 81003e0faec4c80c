// Stand-in for the game's WorldDimensions (net.minecraft.world.level.levelgen), written from the mod's callers.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.Identifier;

/** The dimensions a new world gets, named by the preset that made them. */
public record WorldDimensions(Identifier preset) {
}
